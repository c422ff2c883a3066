// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: only what CopainMods uses.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape block() { return BLOCK; }
    /**
     * Reversed corners are swapped here, while Minecraft throws when a min exceeds its max.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2))); }
    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        boxes.addAll(second.toAabbs());
        return new VoxelShape(boxes);
    }
    private Shapes() {}
}
