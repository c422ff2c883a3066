// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
}
