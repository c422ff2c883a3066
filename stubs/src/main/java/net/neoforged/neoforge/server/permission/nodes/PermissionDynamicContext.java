// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext: only what CopainMods uses.
package net.neoforged.neoforge.server.permission.nodes;

/** A named value a permission query carries (e.g. the target of an action); CopainMods passes none. */
public record PermissionDynamicContext<T>(String name, T value) {
}
