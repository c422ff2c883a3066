// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
}
