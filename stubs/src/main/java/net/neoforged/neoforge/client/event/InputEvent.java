// Stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent: only what CopainMods uses.
package net.neoforged.neoforge.client.event;

public class InputEvent {
}
