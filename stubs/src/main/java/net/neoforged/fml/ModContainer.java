// Stand-in for NeoForge's net.neoforged.fml.ModContainer: only what CopainMods uses.
package net.neoforged.fml;

public class ModContainer {
}
