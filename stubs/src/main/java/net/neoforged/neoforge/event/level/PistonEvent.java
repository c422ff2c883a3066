// Stand-in for NeoForge's net.neoforged.neoforge.event.level.PistonEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.level;

public class PistonEvent {
}
