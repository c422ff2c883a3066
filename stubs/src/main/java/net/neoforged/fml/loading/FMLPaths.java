// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: only what CopainMods uses.
package net.neoforged.fml.loading;

public class FMLPaths {
}
