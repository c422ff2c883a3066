// Stand-in for Minecraft's net.minecraft.commands.arguments.UuidArgument: only what CopainMods uses.
package net.minecraft.commands.arguments;

public class UuidArgument {
}
