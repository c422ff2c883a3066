// Small working replacement of FTB Library's dev.ftb.mods.ftblibrary.math.ChunkDimPos, written from CopainMods' calls.
package dev.ftb.mods.ftblibrary.math;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ChunkDimPos(ResourceKey<Level> dimension, int x, int z) {
    @Override public String toString() { return "[" + dimension.location() + ":" + x + ":" + z + "]"; }
}
