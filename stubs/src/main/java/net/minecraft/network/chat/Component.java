// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what CopainMods uses.
package net.minecraft.network.chat;

public class Component {
}
