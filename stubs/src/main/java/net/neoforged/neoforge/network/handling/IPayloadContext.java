// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: only what CopainMods uses.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server side, the local player on the client side. */
    Player player();

    /** Runs the task on the main thread of this side. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
