// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartedEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
