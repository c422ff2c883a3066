// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only what CopainMods uses.
package net.minecraft.network.chat;

public class MutableComponent {
}
