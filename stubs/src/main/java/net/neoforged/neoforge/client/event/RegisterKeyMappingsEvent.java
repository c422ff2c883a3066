// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: only what CopainMods uses.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent {
}
