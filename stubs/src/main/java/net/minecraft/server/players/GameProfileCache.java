// Stand-in for Minecraft's net.minecraft.server.players.GameProfileCache: only what CopainMods uses.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Profiles seen on this server; an offline server answers unknown names with their offline profile, as vanilla does. */
public class GameProfileCache {
    private static boolean usesAuthentication;
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    public static void setUsesAuthentication(boolean online) { usesAuthentication = online; }

    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        byId.put(profile.getId(), profile);
    }

    public Optional<GameProfile> get(String name) {
        GameProfile known = byName.get(name.toLowerCase(Locale.ROOT));
        if (known != null || usesAuthentication) return Optional.ofNullable(known);
        return Optional.of(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
    }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
}
