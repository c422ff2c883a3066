// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only what CopainMods uses.
package net.minecraft.core;

public interface HolderLookup<T> {
    /**
     * Declares nothing, where Minecraft's Provider looks up registries by key.
     */
    interface Provider {
    }
}
