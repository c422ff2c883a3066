// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionNode: only what CopainMods uses.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** A permission named {@code <modid>.<node>}, with the answer used when no other handler decides. */
public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolution;

    public PermissionNode(String modID, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolution) {
        // Joined unchecked here; NeoForge validates the parts as a ResourceLocation and maps '/'
        // to '.'.
        this.nodeName = modID + "." + nodeName;
        this.type = type;
        this.defaultResolution = defaultResolution;
    }

    public String getNodeName() { return nodeName; }
    public PermissionType<T> getType() { return type; }
    public PermissionResolver<T> getDefaultResolution() { return defaultResolution; }

    @Override public boolean equals(Object o) { return o instanceof PermissionNode<?> other && nodeName.equals(other.nodeName) && type.equals(other.type); }
    @Override public int hashCode() { return nodeName.hashCode(); }
    @Override public String toString() { return nodeName; }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        /** {@code player} is null when the player is offline. */
        T resolve(ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}
