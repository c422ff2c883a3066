// Stand-in for Minecraft's net.minecraft.server.players.UserWhiteListEntry: only what CopainMods uses.
package net.minecraft.server.players;

public class UserWhiteListEntry {
}
