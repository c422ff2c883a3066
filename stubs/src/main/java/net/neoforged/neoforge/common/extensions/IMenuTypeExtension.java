// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IMenuTypeExtension: only what CopainMods uses.
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}
