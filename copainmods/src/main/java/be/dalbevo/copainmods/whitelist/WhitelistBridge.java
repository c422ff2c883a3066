/*
 * Keeps the server's vanilla whitelist in step with an external HTTPS access service that admits
 * players according to a linked Discord account. start checks the config and registers one bridge
 * per server. tick rotates through online players, locally linked accounts and profiles the
 * service reports as pending, checking one due profile per second and passing each decision to
 * apply. apply adds or removes the whitelist entry, persists the local link map and disconnects
 * revoked players. Completions of the asynchronous checks started in tick are handed back through
 * server.execute before they touch the maps. Every fifth second tick also publishes one linked
 * player's bank snapshot.
 */
package be.dalbevo.copainmods.whitelist;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CommerceOperations;
import be.dalbevo.copainmods.commerce.CommercePersistence;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.commerce.MarketState;
import be.dalbevo.copainmods.config.ServerConfig;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.UserWhiteListEntry;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

public final class WhitelistBridge implements AutoCloseable {
    /**
     * Keyed by identity, so each server instance has at most one bridge; get returns null when
     * start returned early or stop has already run.
     */
    private static final Map<MinecraftServer, WhitelistBridge> SERVICES = new IdentityHashMap<>();

    public static WhitelistBridge get(MinecraftServer server) { return SERVICES.get(server); }

    public static void start(MinecraftServer server) throws IOException {
        // With the option off no bridge is registered, so callers of get see null.
        if (!ServerConfig.WHITELIST.get()) return;
        // Admission decisions are keyed on the profile UUID, so only authenticated online-mode
        // profiles are accepted.
        if (!server.isDedicatedServer() || !server.usesAuthentication())
            throw new IllegalStateException("La whitelist Discord exige un serveur dédié en online-mode=true.");
        var properties = new Properties();
        // A missing or unreadable file makes the reader throw, and start propagates that
        // IOException.
        try (var reader = Files.newBufferedReader(FMLPaths.CONFIGDIR.get().resolve("copainmods-whitelist.properties"))) {
            properties.load(reader);
        }
        // An absent apiUrl gives an empty URI with no scheme, which then fails the https test
        // below.
        var url = URI.create(properties.getProperty("apiUrl", ""));
        var secret = properties.getProperty("secret", "");
        // Rejects URLs that carry user info, a query or a fragment, and secrets shorter than 48
        // characters or still starting with the CHANGE_ prefix.
        if (!"https".equals(url.getScheme()) || url.getHost() == null || url.getUserInfo() != null
            || url.getQuery() != null || url.getFragment() != null || secret.length() < 48 || secret.startsWith("CHANGE_"))
            throw new IllegalStateException("Configuration du pont whitelist invalide (HTTPS et secret de 48 caractères minimum requis).");
        var bridge = new WhitelistBridge(server, new WhitelistClient(url, secret));
        SERVICES.put(server, bridge);
        // Forces the vanilla whitelist on so the entries written by apply actually gate joins.
        server.getPlayerList().setUsingWhiteList(true);
        CopainMods.LOGGER.info("Whitelist Discord active; authenticated Minecraft accounts and Discord role required.");
    }

    public static void stop(MinecraftServer server) {
        var bridge = SERVICES.remove(server);
        if (bridge != null) bridge.close();
    }

    private final MinecraftServer server;
    private final WhitelistClient client;
    public final WhitelistData data;
    /**
     * Earliest wall-clock millis at which each UUID may be polled again; a missing UUID counts as
     * due now.
     */
    private final Map<UUID, Long> next = new HashMap<>();
    /**
     * Time of the last allowed decision per UUID, the start of the grace period used when the
     * service fails.
     */
    private final Map<UUID, Long> verified = new HashMap<>();
    /**
     * UUIDs with a check in flight; tick skips them so one profile never has two concurrent
     * checks.
     */
    private final Set<UUID> pending = new HashSet<>();
    private long lastWarning;
    /**
     * nextDiscovery and discoveryRunning keep at most one pending() call in flight, started at
     * most every 5 seconds.
     */
    private long nextDiscovery;
    private boolean discoveryRunning;
    private int cursor;
    private int bankCursor;
    /**
     * Volatile because the publish completion clears it outside the server thread.
     */
    private volatile boolean bankPublishing;
    /**
     * Profiles reported by the service as waiting; insertion order fixes their place in the
     * candidate list.
     */
    private final Map<UUID, GameProfile> discovered = new LinkedHashMap<>();

    private WhitelistBridge(MinecraftServer server, WhitelistClient client) {
        this.server = server;
        this.client = client;
        // Loads the saved link map, or creates it when absent, under the name
        // copainmods_whitelist.
        this.data = server.overworld().getDataStorage().computeIfAbsent(WhitelistData.FACTORY, "copainmods_whitelist");
        // If the file exists but loading did not set validated, startup aborts rather than
        // continuing with an empty link map.
        if (Files.exists(server.getWorldPath(LevelResource.ROOT).resolve("data/copainmods_whitelist.dat")) && !data.validated)
            throw new IllegalStateException("Données whitelist illisibles.");
        data.validated = true;
    }

    /**
     * With proof true the client generates a code, which comes back in the decision only if the
     * service answers with a challenge.
     */
    public CompletableFuture<WhitelistClient.Decision> check(GameProfile profile, boolean proof) {
        return client.check(profile.getId(), profile.getName(), proof);
    }

    public void apply(GameProfile profile, WhitelistClient.Decision decision) {
        var whitelist = server.getPlayerList().getWhiteList();
        if (decision.allowed()) {
            // The entry is rewritten when it is missing or the stored name differs from the
            // profile name, so a renamed player's entry gets the current name.
            if (!whitelist.isWhiteListed(profile) || data.links.get(profile.getId()) == null || !data.links.get(profile.getId()).name().equals(profile.getName()))
                whitelist.add(new UserWhiteListEntry(profile));
            var verificationLink = new WhitelistData.Link(profile.getName(), decision.discordId());
            // put returns the previous link, so saved data is marked dirty and flushed only when
            // the name or Discord ID actually changed.
            if (!verificationLink.equals(data.links.put(profile.getId(), verificationLink))) {
                data.setDirty();
                server.overworld().getDataStorage().save();
            }
            verified.put(profile.getId(), System.currentTimeMillis());
            try {
                // A failed save throws before acknowledge, so the service is never told about an
                // addition that did not reach disk.
                whitelist.save();
            } catch (IOException error) {
                throw new IllegalStateException("Échec de sauvegarde de la whitelist; ajout non confirmé.", error);
            }
            // A failed acknowledgement is only logged; the local addition stays in place.
            client.acknowledge(profile.getId(), profile.getName(), decision).exceptionally(error -> {
                CopainMods.LOGGER.warn("Whitelist persisted, but web acknowledgement is pending; it will be retried.");
                return null;
            });
            // Once linked, the profile keeps being polled through data.links instead.
            discovered.remove(profile.getId());
        } else {
            discovered.remove(profile.getId());
            if (whitelist.isWhiteListed(profile)) whitelist.remove(profile);
            if (data.links.remove(profile.getId()) != null) {
                data.setDirty();
                server.overworld().getDataStorage().save();
            }
            // Only a player who is online right now is disconnected.
            var currentPlayer = server.getPlayerList().getPlayer(profile.getId());
            if (currentPlayer != null) currentPlayer.connection.disconnect(Component.literal("Ton accès Discord a été retiré. Vérifie ton rôle sur https://whitelist.example"));
        }
    }

    public String status() {
        return "Whitelist Discord : active ; " + data.links.size() + " liaison(s) locale(s), " + pending.size()
            + " vérification(s). Site : https://whitelist.example";
    }

    /**
     * Clearing next makes every known profile due immediately, and resetting nextDiscovery
     * triggers a pending fetch on the next tick that does work.
     */
    public void sync() { next.clear(); nextDiscovery = 0; }

    /**
     * The fresh decision from the follow-up check is only returned; applying it is left to the
     * caller.
     */
    public CompletableFuture<WhitelistClient.Decision> setBlocked(GameProfile profile, boolean blocked, String actor) {
        return client.setBlocked(profile.getId(), profile.getName(), blocked, actor).thenCompose(v -> check(profile, false));
    }

    public void tick() {
        // Work runs every 20 ticks, that is once per second at the normal 20 ticks per second.
        if (server.getTickCount() % 20 != 0) return;
        // Every 100 ticks, publish the bank snapshot of one linked player, rotating through the links.
        if (server.getTickCount() % 100 == 0 && !bankPublishing && !data.links.isEmpty()) {
            var economy = CommerceService.get(server);
            if (economy.available()) {
                var links = new ArrayList<>(data.links.entrySet());
                // The list is rebuilt each time, so added or removed links shift the rotation;
                // floorMod keeps the index non-negative after bankCursor overflows. Example: 3
                // links and bankCursor 7 give index 1.
                var entry = links.get(Math.floorMod(bankCursor++, links.size()));
                var uuid = entry.getKey().toString();
                var state = economy.state();
                // Keeps receipts whose actor is this UUID, newest first by the time
                // CommerceOperations.time derives from the receipt key, at most 10, with
                // descriptions cut to 400 characters.
                var receipts = state.receipts.entrySet().stream()
                    .filter(value -> value.getValue().actor().equals(uuid))
                    .sorted(java.util.Comparator.comparingLong((Map.Entry<String, MarketState.Receipt> value) -> CommerceOperations.time(UUID.fromString(value.getKey()))).reversed())
                    .limit(10)
                    .map(value -> Map.of("id", value.getKey(), "time", CommerceOperations.time(UUID.fromString(value.getKey())), "description", value.getValue().result().substring(0, Math.min(400, value.getValue().result().length()))))
                    .toList();
                // Lists at most 20 banks where the player's balance is above zero.
                var accounts = state.banking.banks.values().stream()
                    .filter(bank -> state.banking.balance(bank.company(), uuid) > 0L)
                    .limit(20)
                    .map(bank -> Map.of("company", bank.company(), "name", bank.name(), "balance", Long.toString(state.banking.balance(bank.company(), uuid)), "licensed", state.banking.licensed(bank.company())))
                    .toList();
                var payload = Map.of("uuid", uuid, "name", entry.getValue().name(), "balance", Long.toString(economy.snapshotBalance(entry.getKey())), "reserve", Long.toString(economy.vaultBalance(uuid)), "observedAt", System.currentTimeMillis(), "transactions", receipts, "bankAccounts", accounts);
                // Set before sending and cleared on any outcome, so at most one publish is in
                // flight; a future that fails at once for lack of a permit also clears it.
                bankPublishing = true;
                client.publishBank(CommercePersistence.JSON.toJson(payload)).whenComplete((v, error) -> bankPublishing = false);
            }
        }
        var time = System.currentTimeMillis();
        if (time >= nextDiscovery && !discoveryRunning) {
            discoveryRunning = true;
            nextDiscovery = time + 5_000L;
            // On error the discovered map stays as it was, and the next fetch waits the 5 seconds
            // already set.
            client.pending().whenComplete((profiles, error) -> server.execute(() -> {
                discoveryRunning = false;
                if (error == null) for (var item : profiles) discovered.put(item.uuid(), new GameProfile(item.uuid(), item.name()));
            }));
        }
        // Candidates are keyed by UUID: online players first, then linked accounts not already
        // present; discovered profiles replace existing values or are appended.
        var accounts = new LinkedHashMap<UUID, GameProfile>();
        server.getPlayerList().getPlayers().forEach(player -> accounts.put(player.getUUID(), player.getGameProfile()));
        data.links.forEach((id, link) -> accounts.putIfAbsent(id, new GameProfile(id, link.name())));
        accounts.putAll(discovered);
        var candidates = new ArrayList<>(accounts.values());
        // Check at most one due profile per second, continuing round-robin from the last one checked.
        for (int offset = 0; offset < candidates.size(); offset++) {
            // The candidate list can shrink between ticks, so the modulo also wraps a stale
            // cursor. Example: cursor 5 with 3 candidates starts at index 2.
            var index = (cursor + offset) % candidates.size();
            var profile = candidates.get(index);
            var id = profile.getId();
            if (pending.contains(id) || next.getOrDefault(id, 0L) > time) continue;
            pending.add(id);
            cursor = (index + 1) % candidates.size();
            // WHITELIST_POLL is in seconds; the next poll is scheduled before the result arrives,
            // so a failed check also waits a full interval.
            next.put(id, time + ServerConfig.WHITELIST_POLL.get() * 1_000L);
            check(profile, false).whenComplete((decision, error) -> server.execute(() -> {
                pending.remove(id);
                if (error == null) {
                    apply(profile, decision);
                    return;
                }
                // Limits this warning to once a minute however many checks fail.
                if (System.currentTimeMillis() - lastWarning > 60_000L) {
                    lastWarning = System.currentTimeMillis();
                    CopainMods.LOGGER.warn("Whitelist: Discord/web service unavailable; new admissions remain blocked.");
                }
                var currentPlayer = server.getPlayerList().getPlayer(id);
                // An online player stays connected through service failures for WHITELIST_GRACE
                // seconds after the last allowed decision; a player not yet verified in this run
                // has time 0 and is disconnected on the first failure.
                if (currentPlayer != null && System.currentTimeMillis() - verified.getOrDefault(id, 0L) > ServerConfig.WHITELIST_GRACE.get() * 1_000L)
                    currentPlayer.connection.disconnect(Component.literal("Vérification Discord indisponible. Réessaie dans un instant."));
            }));
            // Starts at most one check per call.
            break;
        }
    }

    @Override public void close() { client.close(); }
}
