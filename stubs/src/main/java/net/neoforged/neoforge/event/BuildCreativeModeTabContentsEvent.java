// Stand-in for NeoForge's net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent: only what CopainMods uses.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}
