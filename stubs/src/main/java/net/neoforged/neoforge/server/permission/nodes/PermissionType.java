// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionType: only what CopainMods uses.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionType<T>(Class<T> typeToken, String typeName) {
}
