// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent: only what CopainMods uses.
package net.neoforged.neoforge.common.world.chunk;

public class RegisterTicketControllersEvent {
}
