// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.handler.DefaultPermissionHandler: only what CopainMods uses.
package net.neoforged.neoforge.server.permission.handler;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/** Answers every node with its own default resolver. */
public class DefaultPermissionHandler implements IPermissionHandler {
    public static final ResourceLocation IDENTIFIER = ResourceLocation.fromNamespaceAndPath("neoforge", "default_handler");
    private final Set<PermissionNode<?>> registeredNodes;

    public DefaultPermissionHandler(Collection<PermissionNode<?>> permissions) {
        this.registeredNodes = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
    }

    @Override public ResourceLocation getIdentifier() { return IDENTIFIER; }
    @Override public Set<PermissionNode<?>> getRegisteredNodes() { return registeredNodes; }

    @Override
    public <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        return node.getDefaultResolution().resolve(player, player.getUUID(), context);
    }

    @Override
    public <T> T getOfflinePermission(UUID player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no server running, this stub passes a null player; NeoForge calls the server
        // directly and throws.
        ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(player);
        return node.getDefaultResolution().resolve(online, player, context);
    }
}
