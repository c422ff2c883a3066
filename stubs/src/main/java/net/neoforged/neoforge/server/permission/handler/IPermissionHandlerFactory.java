// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.handler.IPermissionHandlerFactory: only what CopainMods uses.
package net.neoforged.neoforge.server.permission.handler;

import java.util.Collection;

import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

@FunctionalInterface
public interface IPermissionHandlerFactory {
    IPermissionHandler create(Collection<PermissionNode<?>> permissions);
}
