// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: only what CopainMods uses.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    /**
     * Starts with its own empty buffer, whereas Minecraft's constructor also takes a ByteBuf to
     * wrap.
     */
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public RegistryAccess registryAccess() { return registryAccess; }
}
