// Stand-in for Minecraft's net.minecraft.commands.Commands: only what CopainMods uses.
package net.minecraft.commands;

public class Commands {
}
