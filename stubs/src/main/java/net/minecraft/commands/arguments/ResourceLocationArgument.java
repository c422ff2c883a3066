// Stand-in for Minecraft's net.minecraft.commands.arguments.ResourceLocationArgument: only what CopainMods uses.
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}
