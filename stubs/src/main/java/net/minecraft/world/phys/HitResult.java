// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: only what CopainMods uses.
package net.minecraft.world.phys;

public class HitResult {
}
