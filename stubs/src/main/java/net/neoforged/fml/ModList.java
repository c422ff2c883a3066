// Stand-in for NeoForge's net.neoforged.fml.ModList: only what CopainMods uses.
package net.neoforged.fml;

public class ModList {
}
