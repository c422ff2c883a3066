// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonStructureResolver: only what CopainMods uses.
package net.minecraft.world.level.block.piston;

public class PistonStructureResolver {
}
