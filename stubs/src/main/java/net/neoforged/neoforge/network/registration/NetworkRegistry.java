// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry: only what CopainMods uses.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The payloads registered in each direction. A sent payload goes through its own codec over a real buffer;
 * the decoded copy is handed to {@link #clientbound} / {@link #serverbound}, which the dev host wires to its
 * client and to {@link #handleServerbound}.
 */
public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        CustomPacketPayload roundTrip(CustomPacketPayload payload, RegistryAccess access) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(access);
            codec.encode(buffer, (T) payload);
            T decoded = codec.decode(buffer);
            if (buffer.readableBytes() > 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
            return decoded;
        }

        @SuppressWarnings("unchecked")
        void handle(CustomPacketPayload payload, IPayloadContext context) { handler.handle((T) payload, context); }
    }

    private record Context(Player player, Executor executor) implements IPayloadContext {
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, executor); }
    }

    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();

    /**
     * By default both hooks drop every decoded payload, so nothing reaches the other side until
     * the host replaces them.
     */
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> clientbound = (player, payload) -> { };
    public static volatile Consumer<CustomPacketPayload> serverbound = payload -> { };

    private NetworkRegistry() { }

    static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), new Registration<>(codec, handler));
    }

    private static Registration<?> find(Map<ResourceLocation, Registration<?>> registrations, CustomPacketPayload payload, String side) {
        Registration<?> registration = registrations.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the " + side + "!");
        return registration;
    }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        clientbound.accept(player, find(TO_CLIENT, payload, "client").roundTrip(payload, player.server.registryAccess()));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        // Serverbound payloads are encoded with RegistryAccess.EMPTY, whereas NeoForge uses the
        // registry access of the client's connection.
        serverbound.accept(find(TO_SERVER, payload, "server").roundTrip(payload, RegistryAccess.EMPTY));
    }

    /** Runs the client handler; {@code localPlayer} and {@code clientThread} are the client's player and work queue. */
    public static void handleClientbound(CustomPacketPayload payload, Player localPlayer, Executor clientThread) {
        Context context = new Context(localPlayer, clientThread);
        clientThread.execute(() -> find(TO_CLIENT, payload, "client").handle(payload, context));
    }

    /** Runs the server handler on the server thread, with the sending player as the context. */
    public static void handleServerbound(ServerPlayer player, CustomPacketPayload payload) {
        Context context = new Context(player, player.server);
        player.server.execute(() -> find(TO_SERVER, payload, "server").handle(payload, context));
    }
}
