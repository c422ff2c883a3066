// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
