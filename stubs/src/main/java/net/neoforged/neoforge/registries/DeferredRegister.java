// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister: only what CopainMods uses.
package net.neoforged.neoforge.registries;

public class DeferredRegister {
}
