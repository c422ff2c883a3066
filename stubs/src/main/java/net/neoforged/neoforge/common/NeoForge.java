// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: only what CopainMods uses.
package net.neoforged.neoforge.common;

public class NeoForge {
}
