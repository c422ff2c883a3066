// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: only what CopainMods uses.
package net.neoforged.fml.config;

public class ModConfig {
}
