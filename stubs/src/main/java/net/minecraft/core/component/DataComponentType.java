// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: only what CopainMods uses.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
