// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.PermissionAPI: only what CopainMods uses.
package net.neoforged.neoforge.server.permission;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.handler.DefaultPermissionHandler;
import net.neoforged.neoforge.server.permission.handler.IPermissionHandler;
import net.neoforged.neoforge.server.permission.handler.IPermissionHandlerFactory;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import org.slf4j.Logger;

public final class PermissionAPI {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * This stub keeps the selected handler in a plain field that setPermissionHandler changes.
     * NeoForge instead reads the choice from its own server config when initializePermissionAPI
     * runs.
     */
    private static ResourceLocation selectedHandler = DefaultPermissionHandler.IDENTIFIER;
    private static IPermissionHandler activeHandler;

    private PermissionAPI() { }

    /** NeoForge's server setting {@code permissionHandler}: the handler chosen at the next server start. */
    public static void setPermissionHandler(ResourceLocation handler) { selectedHandler = handler; }

    public static ResourceLocation getActivePermissionHandler() { return activeHandler == null ? null : activeHandler.getIdentifier(); }

    public static Collection<PermissionNode<?>> getRegisteredNodes() { return activeHandler.getRegisteredNodes(); }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        check(node);
        return activeHandler.getPermission(player, node, context);
    }

    public static <T> T getOfflinePermission(UUID player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        check(node);
        return activeHandler.getOfflinePermission(player, node, context);
    }

    private static void check(PermissionNode<?> node) {
        if (activeHandler == null) throw new IllegalStateException("The permission API is not initialised yet");
        if (!activeHandler.getRegisteredNodes().contains(node)) throw new IllegalStateException("Attempted to query PermissionNode that has not been registered: " + node.getNodeName());
    }

    /** Server start: gathers the offered handlers and the nodes, then activates the selected handler. */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Handler handlers = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Handler());
        Map<ResourceLocation, IPermissionHandlerFactory> factories = handlers.getAvailablePermissionHandlerFactories();
        PermissionGatherEvent.Nodes nodes = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        IPermissionHandlerFactory factory = factories.get(selectedHandler);
        if (factory == null) {
            LOGGER.error("Unknown permission handler {}, switching to the default implementation", selectedHandler);
            factory = factories.get(DefaultPermissionHandler.IDENTIFIER);
        }
        activeHandler = factory.create(nodes.getNodes());
        LOGGER.info("Successfully initialized permission handler {}", activeHandler.getIdentifier());
    }
}
