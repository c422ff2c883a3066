// Stand-in for NeoForge's net.neoforged.fml.common.Mod: only what CopainMods uses.
package net.neoforged.fml.common;

public class Mod {
}
