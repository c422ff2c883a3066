// Stand-in for Minecraft's net.minecraft.server.players.GameProfileCache: only what CopainMods uses.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Profiles seen on this server. For other names an offline server answers their offline profile, as vanilla does; an online
 * one asks Mojang, which knows only account names (3 to 16 letters, digits, _) and here has no other profile for them than
 * that offline one, the one the dev host's join and guichet use.
 */
public class GameProfileCache {
    private static boolean usesAuthentication;
    /**
     * Profiles are kept only in memory here; Minecraft also stores them in usercache.json.
     */
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    public static void setUsesAuthentication(boolean online) { usesAuthentication = online; }

    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        byId.put(profile.getId(), profile);
    }

    public Optional<GameProfile> get(String name) {
        GameProfile known = byName.get(name.toLowerCase(Locale.ROOT));
        if (known != null || usesAuthentication && !name.matches("\\w{3,16}")) return Optional.ofNullable(known);
        return Optional.of(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
    }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
}
