// Stand-in for Minecraft's net.minecraft.world.InteractionResult: only what CopainMods uses.
package net.minecraft.world;

public class InteractionResult {
}
