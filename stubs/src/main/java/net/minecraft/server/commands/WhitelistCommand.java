// Stand-in for Minecraft's net.minecraft.server.commands.WhitelistCommand: only what CopainMods uses.
package net.minecraft.server.commands;

public class WhitelistCommand {
}
