// Stand-in for NeoForge's net.neoforged.fml.event.IModBusEvent: only what CopainMods uses.
package net.neoforged.fml.event;

/** Marks the events that are posted on a mod's own bus, not on NeoForge.EVENT_BUS. */
public interface IModBusEvent {
}
