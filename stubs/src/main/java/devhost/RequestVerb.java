// The dev host's `request` verb (not a stand-in): the local client sends the mod's client-to-server request payload
// (copainmods:request, as its screens' buttons do); from then on the Nations views it receives are printed.
package devhost;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

final class RequestVerb {
    static final String VERBS = "request ACTION [ARG|ARG…]";
    private static boolean printing;

    private RequestVerb() {}

    /** {@code request ACTION [ARG|ARG…]}: one Messages.Request with a new operation id, arguments split on '|'. */
    static void console(ServerPlayer client, String line) {
        if (client == null) throw new IllegalArgumentException("request: join a player first");
        String[] parts = line.strip().split("\\s+", 3);
        List<String> args = parts.length < 3 ? List.of() : List.of(parts[2].split("\\|", -1));
        if (!printing) {
            printing = true;
            BiConsumer<ServerPlayer, CustomPacketPayload> deliver = NetworkRegistry.clientbound;
            NetworkRegistry.clientbound = (player, payload) -> {
                deliver.accept(player, payload);
                var local = Minecraft.getInstance().player;
                if (payload.type().id().toString().equals("copainmods:nations") && local != null && local.getUUID().equals(player.getUUID()))
                    System.out.println("[" + player.getGameProfile().getName() + "] (nations" + (Boolean.TRUE.equals(call(payload, "open")) ? ", opens the screen" : "")
                            + ") " + summary((String) call(payload, "json")));
            };
        }
        try {
            Object request = Class.forName("be.dalbevo.copainmods.network.Messages$Request")
                    .getConstructor(UUID.class, String.class, List.class).newInstance(UUID.randomUUID(), parts[1], args);
            PacketDistributor.sendToServer((CustomPacketPayload) request);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("request: " + e, e);
        }
    }

    /** The view without its token, and the civilisation rows counted rather than listed. */
    private static String summary(String json) {
        JsonObject view = JsonParser.parseString(json).getAsJsonObject();
        view.remove("token");
        if (view.has("rows")) view.addProperty("rows", view.getAsJsonArray("rows").size());
        return view.toString();
    }

    private static Object call(Object target, String method) {
        try { return target.getClass().getMethod(method).invoke(target); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
}
