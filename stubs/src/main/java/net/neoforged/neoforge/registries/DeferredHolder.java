// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: only what CopainMods uses.
package net.neoforged.neoforge.registries;

public class DeferredHolder {
}
