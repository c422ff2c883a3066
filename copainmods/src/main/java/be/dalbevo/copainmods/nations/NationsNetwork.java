/*
 * Defines the one server-to-client payload, which carries a View serialized as JSON plus an open
 * flag, and the records that make up a View. register binds the payload under version "2". Each
 * arriving payload is passed, through the context's enqueueWork, to the replaceable receiver
 * consumer. handle sends a player's request to the server's NationsService and turns any
 * RuntimeException into an error view that shows the module diagnostic. send serializes a View
 * with the shared Gson instance, and error builds a failed View.
 */
package be.dalbevo.copainmods.nations;

import be.dalbevo.copainmods.network.Messages;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class NationsNetwork {
    /**
     * Starts as a no-op, so payloads that arrive before something assigns it are ignored.
     */
    public static Consumer<Payload> receiver = payload -> {
    };
    public static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

    private NationsNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("2").playToClient(
                Payload.TYPE,
                Payload.CODEC,
                (Payload payload, IPayloadContext context) -> context.enqueueWork(() -> receiver.accept(payload)));
    }

    public static void handle(
            ServerPlayer player,
            Messages.Request request) {
        try {
            // Exceptions from service, thrown off the server thread, when the database is not
            // READY or when the mod is missing, are caught here along with those thrown by handle
            // itself. The exception is dropped and only the diagnostic text reaches the player.
            NationsModule.service(player.server).handle(player, request, false);
        } catch (RuntimeException ex) {
            // The request's operation id is sent back as the view token.
            error(player, request.operation(),
                    "Nations indisponible : " + NationsModule.diagnostic(player.server), false);
        }
    }

    public static void send(
            ServerPlayer player,
            View view,
            boolean open) {
        // The whole view becomes one JSON string, which the codec limits to 32,000 characters.
        PacketDistributor.sendToPlayer(player, new Payload(JSON.toJson(view), open));
    }

    public static void error(
            ServerPlayer player,
            UUID token,
            String message,
            boolean open) {
        // Through the nine-argument constructor, the error view has empty ownTown and after, no
        // rows, no offer, failed set and create cleared, with citizens and territories both null.
        send(player, new View(token.toString(), message, "", List.of(),
                false, "", null, true, false), open);
    }

    public record Row(
            String id,
            String name,
            String tier,
            String description,
            int color
    ) {
    }

    public record Offer(
            String operation,
            String name,
            String slug,
            long fee,
            String location,
            String state
    ) {
    }

    public record Citizen(
            String id,
            String name,
            boolean mayor
    ) {
    }

    public record Invitation(
            String id,
            String town,
            String player,
            String playerName,
            long expiresAt
    ) {
    }

    public record Citizens(
            boolean mayor,
            List<Citizen> members,
            boolean more,
            String after,
            List<Invitation> inbox,
            List<Invitation> outbox
    ) {
    }

    public record Territory(
            String dimension,
            int x,
            int z,
            String team,
            String status
    ) {
    }

    public record Territories(
            List<Territory> chunks,
            boolean more
    ) {
    }

    public record View(
            String token,
            String message,
            String ownTown,
            List<Row> rows,
            boolean more,
            String after,
            Offer offer,
            boolean failed,
            boolean create,
            Citizens citizens,
            Territories territories
    ) {
        public View(
                String token,
                String message,
                String ownTown,
                List<Row> rows,
                boolean more,
                String after,
                Offer offer,
                boolean failed,
                boolean create,
                Citizens citizens
        ) {
            // Leaves territories null.
            this(token, message, ownTown, rows, more, after, offer, failed, create, citizens, null);
        }

        public View(
                String token,
                String message,
                String ownTown,
                List<Row> rows,
                boolean more,
                String after,
                Offer offer,
                boolean failed,
                boolean create
        ) {
            // Leaves both citizens and territories null.
            this(token, message, ownTown, rows, more, after, offer, failed, create, null);
        }
    }

    public record Payload(
            String json,
            boolean open
    ) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<Payload>(
                ResourceLocation.fromNamespaceAndPath("copainmods", "nations"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            // The same 32,000 limit applies on both sides, and the decoder reads
                            // the string and then the boolean, in the order they are written here.
                            buffer.writeUtf(payload.json(), 32_000);
                            buffer.writeBoolean(payload.open());
                        },
                        buffer -> new Payload(buffer.readUtf(32_000), buffer.readBoolean()));

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }
}
