// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: only what CopainMods uses.
package net.minecraft.network.chat;

public class ClickEvent {
}
