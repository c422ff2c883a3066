// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: only what CopainMods uses.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;

    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public void setSize(double size) { this.size = size; }
    public double getSize() { return size; }
    public boolean isWithinBounds(double x, double z) {
        return x >= centerX - size / 2 && x < centerX + size / 2 && z >= centerZ - size / 2 && z < centerZ + size / 2;
    }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5); }
    public boolean isWithinBounds(ChunkPos c) {
        return isWithinBounds(c.getMinBlockX(), c.getMinBlockZ()) && isWithinBounds(c.getMaxBlockX(), c.getMaxBlockZ());
    }
}
