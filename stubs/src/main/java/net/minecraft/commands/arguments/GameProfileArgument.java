// Stand-in for Minecraft's net.minecraft.commands.arguments.GameProfileArgument: only what CopainMods uses.
package net.minecraft.commands.arguments;

public class GameProfileArgument {
}
