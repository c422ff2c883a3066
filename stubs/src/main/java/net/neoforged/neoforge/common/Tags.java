// Stand-in for NeoForge's net.neoforged.neoforge.common.Tags: only what CopainMods uses.
package net.neoforged.neoforge.common;

public class Tags {
}
