// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult: only what CopainMods uses.
package net.minecraft.world.phys;

public class BlockHitResult {
}
