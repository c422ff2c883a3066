/*
 * Defines the two custom network payloads, a Request carrying an operation id, an action name and
 * string arguments, and a Response carrying a JSON string and a screen flag, each with a
 * StreamCodec that writes and reads its fields in a fixed order.
 */
package be.dalbevo.copainmods.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class Messages {
    private Messages() {}

    public record Row(String id, String label, String detail, List<String> actions) {}
    public record View(String section, String message, List<Row> rows, int page, boolean more) {}

    public record Request(UUID operation, String action, List<String> args) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("copainmods", "request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((b, p) -> {
            // Action strings are limited to 32 characters and each argument to 256, matching the
            // limits the reader applies.
            b.writeUUID(p.operation); b.writeUtf(p.action, 32); b.writeVarInt(p.args.size()); for (String s : p.args) b.writeUtf(s, 256);
        }, b -> {
            // The count is checked before any argument is read, so a decoded request holds between
            // 0 and 6 arguments.
            UUID op = b.readUUID(); String action = b.readUtf(32); int n = b.readVarInt(); if (n < 0 || n > 6) throw new IllegalArgumentException("Trop d'arguments");
            List<String> args = new ArrayList<>(); for (int i = 0; i < n; i++) args.add(b.readUtf(256)); return new Request(op, action, List.copyOf(args));
        });
        public Type<Request> type() { return TYPE; }
    }

    public record Response(String json, boolean openScreen) implements CustomPacketPayload {
        public static final Type<Response> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("copainmods", "response"));
        /**
         * The reader must take the JSON first and the boolean second, mirroring the writer's
         * order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC = StreamCodec.of((b, p) -> { b.writeUtf(p.json, 200000); b.writeBoolean(p.openScreen); }, b -> new Response(b.readUtf(200000), b.readBoolean()));
        /**
         * Defaults openScreen to false.
         */
        public Response(String json) { this(json, false); }
        public Type<Response> type() { return TYPE; }
    }
}
