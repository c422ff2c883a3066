// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only what CopainMods uses.
package net.minecraft.world.entity.player;

public class Player {
}
