// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.PermissionAPI: only what CopainMods uses.
package net.neoforged.neoforge.server.permission;

public class PermissionAPI {
}
