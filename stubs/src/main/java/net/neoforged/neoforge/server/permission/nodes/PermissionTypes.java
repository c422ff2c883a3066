// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionTypes: only what CopainMods uses.
package net.neoforged.neoforge.server.permission.nodes;

public class PermissionTypes {
}
