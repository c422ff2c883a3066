// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: only what CopainMods uses.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
