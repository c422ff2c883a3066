// Stand-in for Minecraft's net.minecraft.client.KeyMapping: only what CopainMods uses.
package net.minecraft.client;

public class KeyMapping {
}
