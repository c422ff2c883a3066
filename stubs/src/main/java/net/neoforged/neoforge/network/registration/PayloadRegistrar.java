// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: only what CopainMods uses.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
