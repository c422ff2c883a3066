// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: only what CopainMods uses.
package net.minecraft.world.entity.player;

public class Inventory {
}
