// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only what CopainMods uses.
package net.minecraft.commands;

public class CommandSourceStack {
}
