// Stand-in for Minecraft's net.minecraft.client.Minecraft: only what CopainMods uses.
package net.minecraft.client;

public class Minecraft {
}
