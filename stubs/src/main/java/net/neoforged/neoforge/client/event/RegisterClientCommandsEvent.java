// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterClientCommandsEvent: only what CopainMods uses.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent {
}
