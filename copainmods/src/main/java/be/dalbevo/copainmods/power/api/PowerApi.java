/*
 * Gives server code a read-only snapshot of one power block. inspect checks that it runs on the
 * server thread, then copies the block entity's owner, kind id, state, buffer and counters into an
 * immutable Equipment record.
 */
package be.dalbevo.copainmods.power.api;

import be.dalbevo.copainmods.power.PowerDevice;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Public server-side snapshot API.
 */
public final class PowerApi {
    public record Equipment(UUID owner, String id, boolean enabled, long storedFe, long capacityFe,
            long deliveredFe, long transportedFe, long lostFe, int inputFePerTick, int outputFePerTick) {}

    public static Optional<Equipment> inspect(ServerLevel level, BlockPos position) {
        // Calls from any other thread throw IllegalStateException, so block entities are never
        // read off-thread.
        if (!level.getServer().isSameThread()) throw new IllegalStateException("L’API électrique doit être appelée sur le thread serveur");
        // An unloaded chunk or a block without a PowerDevice gives an empty Optional; the chunk
        // check comes first so the lookup cannot force a load.
        if (!level.hasChunkAt(position) || !(level.getBlockEntity(position) instanceof PowerDevice device)) return Optional.empty();
        return Optional.of(new Equipment(device.owner(), "copainmods:" + device.kind.id, device.enabled(),
                device.buffer.stored(), device.buffer.capacity(), device.delivered(), device.transported(), device.dissipated(),
                device.inputRate(), device.outputRate()));
    }
    private PowerApi() {}
}
