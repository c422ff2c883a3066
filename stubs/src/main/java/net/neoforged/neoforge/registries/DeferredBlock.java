// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredBlock: only what CopainMods uses.
package net.neoforged.neoforge.registries;

public class DeferredBlock {
}
