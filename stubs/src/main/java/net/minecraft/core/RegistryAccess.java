// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: only what CopainMods uses.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
