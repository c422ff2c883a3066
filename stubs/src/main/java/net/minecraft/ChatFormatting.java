// Stand-in for Minecraft's net.minecraft.ChatFormatting: only what CopainMods uses.
package net.minecraft;

public class ChatFormatting {
}
