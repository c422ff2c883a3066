// Stand-in for NeoForge's net.neoforged.neoforge.event.RegisterCommandsEvent: only what CopainMods uses.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
