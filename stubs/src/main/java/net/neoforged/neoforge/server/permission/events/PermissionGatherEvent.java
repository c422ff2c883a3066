// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.events.PermissionGatherEvent: only what CopainMods uses.
package net.neoforged.neoforge.server.permission.events;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.handler.DefaultPermissionHandler;
import net.neoforged.neoforge.server.permission.handler.IPermissionHandlerFactory;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    /** Posted at server start so that permission mods (LuckPerms) offer their handler. */
    public static class Handler extends PermissionGatherEvent {
        private final Map<ResourceLocation, IPermissionHandlerFactory> availableHandlers = new HashMap<>();

        public Handler() { availableHandlers.put(DefaultPermissionHandler.IDENTIFIER, DefaultPermissionHandler::new); }

        public Map<ResourceLocation, IPermissionHandlerFactory> getAvailablePermissionHandlerFactories() { return Collections.unmodifiableMap(availableHandlers); }

        public void addPermissionHandler(ResourceLocation identifier, IPermissionHandlerFactory handlerFactory) {
            if (availableHandlers.putIfAbsent(identifier, handlerFactory) != null) throw new IllegalArgumentException("Attempted to overwrite permission handler " + identifier);
        }
    }

    /** Posted at server start so that mods declare their permission nodes. */
    public static class Nodes extends PermissionGatherEvent {
        private final Set<PermissionNode<?>> nodes = new LinkedHashSet<>();

        public Collection<PermissionNode<?>> getNodes() { return Collections.unmodifiableSet(nodes); }

        public void addNodes(PermissionNode<?>... nodes) {
            for (PermissionNode<?> node : nodes) {
                if (!this.nodes.add(node)) throw new IllegalArgumentException("Tried to register duplicate PermissionNode '" + node.getNodeName() + "'");
            }
        }
    }
}
