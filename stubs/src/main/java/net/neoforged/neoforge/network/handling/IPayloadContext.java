// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: only what CopainMods uses.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
