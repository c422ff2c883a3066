// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
