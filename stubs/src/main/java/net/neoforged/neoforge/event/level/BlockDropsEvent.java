// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockDropsEvent: only what CopainMods uses.
package net.neoforged.neoforge.event.level;

public class BlockDropsEvent {
}
