// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent: only what CopainMods uses.
package net.neoforged.neoforge.capabilities;

public class RegisterCapabilitiesEvent {
}
