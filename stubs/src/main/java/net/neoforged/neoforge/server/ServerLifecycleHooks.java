// Stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks: only what CopainMods uses.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
