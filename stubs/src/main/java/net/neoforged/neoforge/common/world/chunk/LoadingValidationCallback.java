// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.LoadingValidationCallback: only what CopainMods uses.
package net.neoforged.neoforge.common.world.chunk;

import net.minecraft.server.level.ServerLevel;

@FunctionalInterface
public interface LoadingValidationCallback {
    void validateTickets(ServerLevel level, TicketHelper ticketHelper);
}
