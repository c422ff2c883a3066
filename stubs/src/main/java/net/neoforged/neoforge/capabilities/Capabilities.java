// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: only what CopainMods uses.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
}
