// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionNode: only what CopainMods uses.
package net.neoforged.neoforge.server.permission.nodes;

public class PermissionNode {
}
