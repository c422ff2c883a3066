// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.handler.IPermissionHandler: only what CopainMods uses.
package net.neoforged.neoforge.server.permission.handler;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public interface IPermissionHandler {
    ResourceLocation getIdentifier();
    Set<PermissionNode<?>> getRegisteredNodes();
    <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context);
    <T> T getOfflinePermission(UUID player, PermissionNode<T> node, PermissionDynamicContext<?>... context);
}
