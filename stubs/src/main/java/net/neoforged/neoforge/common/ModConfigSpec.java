// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: only what CopainMods uses.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
}
