// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.events.PermissionGatherEvent: only what CopainMods uses.
package net.neoforged.neoforge.server.permission.events;

public class PermissionGatherEvent {
}
