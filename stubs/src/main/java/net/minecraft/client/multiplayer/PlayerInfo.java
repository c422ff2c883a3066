// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: only what CopainMods uses.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
