// Stand-in for Minecraft's net.minecraft.world.item.component.CustomData: only what CopainMods uses.
package net.minecraft.world.item.component;

public class CustomData {
}
