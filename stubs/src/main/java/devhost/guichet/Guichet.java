// Part of the dev host: a small working replacement of the Discord whitelist "guichet" (the web site and its service that the
// CopainMods whitelist bridge, whitelist/WhitelistClient, calls). Own code written from the client's calls: HTTPS on loopback with a
// certificate made by keytool at start, the five POST /bridge/* endpoints behind the shared secret, and the site's side
// (a Discord user with or without the required role enters a Minecraft name, types the proof code, staff blocks).
package devhost.guichet;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Started with a server whose {@code copainmods-server.toml} has {@code whitelist.enabled = true}, before the mod's own start:
 * it writes {@code apiUrl} (this machine's loopback address and the free port it got) and {@code secret} into
 * {@code config/copainmods-whitelist.properties}, and makes its certificate trusted by the JVM's default SSL context, which the
 * bridge's HTTP client uses. The site's rows are kept in {@code <folder>/guichet/site.json}.
 */
public final class Guichet {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private static final long PROOF_MILLIS = 5 * 60_000L;
    private static volatile Guichet current;

    /** One Minecraft account as the site knows it. */
    static final class Row {
        String name, discordId, proof;
        boolean role, verified, blocked, acked;
        long proofExpires;
    }

    private final HttpsServer http;
    private final String secret;
    private final Path file;
    private final Map<UUID, Row> rows = new LinkedHashMap<>();
    private final Map<UUID, JsonObject> banks = new LinkedHashMap<>();

    /** Registers the start and stop with the server's lifecycle (once, from the dev host). */
    public static void install() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ServerStartedEvent.class, e -> {
            if (enabled(e.getServer())) current = start(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> {
            if (current != null) current.http.stop(0);
            current = null;
        });
    }

    /** The running guichet, or null when the server has the whitelist off. */
    public static Guichet get() { return current; }

    private static boolean enabled(MinecraftServer server) {
        Path toml = server.getWorldPath(new LevelResource("serverconfig")).resolve("copainmods-server.toml");
        if (!Files.exists(toml)) return false;
        try {
            Config config = TomlFormat.instance().createParser().parse(Files.readString(toml));
            return Boolean.TRUE.equals(config.get("whitelist.enabled"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + toml, e);
        }
    }

    private static Guichet start(MinecraftServer server) {
        try {
            return new Guichet(server.getServerDirectory().resolve("guichet"));
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("The guichet could not start: " + e.getMessage(), e);
        }
    }

    private Guichet(Path folder) throws IOException, GeneralSecurityException, InterruptedException {
        Files.createDirectories(folder);
        file = folder.resolve("site.json");
        if (Files.exists(file)) rows.putAll(JSON.fromJson(Files.readString(file), new TypeToken<Map<UUID, Row>>() { }.getType()));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The certificate, made at each start by the JDK's keytool, names the loopback address the client connects to.
        char[] password = HexFormat.of().formatHex(random(16)).toCharArray();
        Path store = folder.resolve("guichet.p12");
        Files.deleteIfExists(store);
        String javaHome = System.getenv("JAVA_HOME") != null ? System.getenv("JAVA_HOME") : System.getProperty("java.home");
        ProcessBuilder keytool = new ProcessBuilder(Path.of(javaHome, "bin", "keytool").toString(), "-genkeypair", "-alias", "guichet",
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30", "-dname", "CN=CopainMods guichet (dev host)",
                "-ext", "SAN=ip:" + loopback.getHostAddress(), "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass:env", "GUICHET_PASS", "-keypass:env", "GUICHET_PASS").redirectErrorStream(true);
        keytool.environment().put("GUICHET_PASS", new String(password));
        Process process = keytool.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        // The client keeps its checks (certificate chain and host name); it is handed the trust a site with a real
        // certificate would have: the JDK's authorities, plus this certificate.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"))) { trust.load(in, null); }
        trust.setCertificateEntry("copainmods-guichet", keys.getCertificate("guichet"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);

        http = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        http.createContext("/bridge/", this::handle);
        http.start();
        // The server's whitelist settings point at this machine; a secret already there is the one the site shares.
        Path settings = FMLPaths.CONFIGDIR.get().resolve("copainmods-whitelist.properties");
        Properties old = new Properties();
        if (Files.exists(settings)) try (var reader = Files.newBufferedReader(settings)) { old.load(reader); }
        secret = old.getProperty("secret", HexFormat.of().formatHex(random(32)));
        String apiUrl = "https://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
        Files.writeString(settings, "# Written by the dev host's guichet at each start (its address changes); the secret is kept.\napiUrl="
                + apiUrl + "\nsecret=" + secret + "\n");
        LOGGER.info("Guichet (Discord whitelist site) listening on {}", apiUrl);
    }

    private static byte[] random(int n) {
        byte[] bytes = new byte[n];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /** The account's UUID for a name, as the dev host's login gives it (the real site asks Mojang). */
    public static UUID account(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- The site, as its users and staff use it ----

    /** A Discord user, with or without the required role, logs in on the site and enters a Minecraft Java name. */
    public synchronized String link(String name, String discordId, boolean role) {
        if (!name.matches("[A-Za-z0-9_]{3,16}") || !discordId.matches("[0-9]{17,20}")) return "Pseudo ou identifiant Discord invalide.";
        Row row = rows.computeIfAbsent(account(name), id -> new Row());
        if (!discordId.equals(row.discordId)) { row.verified = false; row.proof = null; }
        row.name = name; row.discordId = discordId; row.role = role; row.acked = false;
        save();
        return row.verified ? name + " : liaison vérifiée, rôle " + (role ? "présent" : "absent") + "."
                : name + " : liaison en attente ; connecte-toi au serveur pour obtenir ton code.";
    }

    /** The Discord user types the code shown when they tried to join ({@code COPAIN-3FA9-1C0B} or {@code 3FA91C0B}). */
    public synchronized String enterCode(String name, String code) {
        Row row = rows.get(account(name));
        String typed = code.toUpperCase(Locale.ROOT).replace("COPAIN", "").replace("-", "");
        if (row == null || row.discordId == null) return "Aucune liaison en cours pour " + name + ".";
        if (row.proof == null || System.currentTimeMillis() > row.proofExpires || !row.proof.equals(typed)) return "Code invalide ou expiré.";
        row.verified = true; row.proof = null; row.acked = false;
        save();
        return name + " : compte vérifié" + (row.role ? "." : " ; le rôle Discord requis manque.");
    }

    /** Staff blocks or unblocks an account (also what POST /bridge/admin does). */
    public synchronized String block(String name, boolean blocked) {
        setBlocked(account(name), name, blocked);
        return name + (blocked ? " : bloqué." : " : débloqué.");
    }

    /** The last bank snapshot the server published for this account, or null. */
    public synchronized JsonObject bank(String name) { return banks.get(account(name)); }

    /** How the site sees each account. */
    public synchronized List<String> rows() {
        List<String> lines = new ArrayList<>();
        rows.forEach((id, row) -> lines.add(row.name + " " + id + " discord=" + row.discordId + " role=" + row.role + " verified=" + row.verified
                + " blocked=" + row.blocked + " acked=" + row.acked + (banks.containsKey(id) ? " bank=" + banks.get(id).get("balance").getAsString() : "")));
        return lines;
    }

    private void setBlocked(UUID id, String name, boolean blocked) {
        Row row = rows.computeIfAbsent(id, key -> new Row());
        if (row.name == null) row.name = name;
        row.blocked = blocked;
        save();
    }

    private void save() {
        try { Files.writeString(file, JSON.toJson(rows)); } catch (IOException e) { throw new IllegalStateException("Cannot write " + file, e); }
    }

    // ---- The service the server calls ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) { reply(exchange, 405, "{}"); return; }
            if (!("Bearer " + secret).equals(exchange.getRequestHeaders().getFirst("Authorization"))) { reply(exchange, 401, "{}"); return; }
            JsonObject body;
            try { body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject(); }
            catch (RuntimeException e) { reply(exchange, 400, "{}"); return; }
            JsonElement answer;
            synchronized (this) {
                answer = switch (exchange.getRequestURI().getPath()) {
                    case "/bridge/access" -> access(body);
                    case "/bridge/ack" -> ack(body);
                    case "/bridge/pending" -> pending();
                    case "/bridge/admin" -> admin(body);
                    case "/bridge/bank" -> bank(body);
                    default -> null;
                };
            }
            if (answer == null) reply(exchange, 404, "{}");
            else reply(exchange, 200, answer.toString());
        } catch (RuntimeException e) {
            LOGGER.warn("Guichet: request failed", e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** linked (verified, role, not blocked) > role (verified, no role) > proof (a link waits, a code came) > unlinked. */
    private JsonObject access(JsonObject body) {
        UUID id = UUID.fromString(body.get("uuid").getAsString());
        Row row = rows.get(id);
        JsonObject answer = new JsonObject();
        String reason = "unlinked";
        if (row != null && row.discordId != null && row.verified && row.role && !row.blocked) {
            reason = "linked";
            answer.addProperty("allowed", true);
            answer.addProperty("discordId", row.discordId);
            answer.addProperty("linkId", linkId(id, row.discordId));
        } else if (row != null && row.discordId != null && row.verified && !row.role) {
            reason = "role";
        } else if (row != null && row.discordId != null && !row.blocked && body.has("proofCode")) {
            reason = "proof";
            row.proof = body.get("proofCode").getAsString();
            row.proofExpires = System.currentTimeMillis() + PROOF_MILLIS;
            answer.addProperty("challenge", true);
            save();
        }
        answer.addProperty("reason", reason);
        return answer;
    }

    private static String linkId(UUID id, String discordId) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((id + ":" + discordId).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject ack(JsonObject body) {
        Row row = rows.get(UUID.fromString(body.get("uuid").getAsString()));
        boolean ack = row != null && body.get("discordId").getAsString().equals(row.discordId);
        if (ack) { row.acked = true; save(); }
        JsonObject answer = new JsonObject();
        answer.addProperty("ack", ack);
        return answer;
    }

    /** Accounts the site wants admitted and whose admission the server has not acknowledged yet (20 at most). */
    private JsonObject pending() {
        var profiles = new com.google.gson.JsonArray();
        rows.forEach((id, row) -> {
            if (profiles.size() < 20 && row.discordId != null && row.verified && row.role && !row.blocked && !row.acked) {
                JsonObject profile = new JsonObject();
                profile.addProperty("uuid", id.toString());
                profile.addProperty("name", row.name);
                profiles.add(profile);
            }
        });
        JsonObject answer = new JsonObject();
        answer.add("profiles", profiles);
        return answer;
    }

    private JsonObject admin(JsonObject body) {
        setBlocked(UUID.fromString(body.get("uuid").getAsString()), body.get("name").getAsString(), body.get("blocked").getAsBoolean());
        LOGGER.info("Guichet: {} {} by {}", body.get("blocked").getAsBoolean() ? "blocked" : "unblocked", body.get("name").getAsString(), body.get("actor").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        return answer;
    }

    private JsonObject bank(JsonObject body) {
        banks.put(UUID.fromString(body.get("uuid").getAsString()), body);
        return new JsonObject();
    }
}
