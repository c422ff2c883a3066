/*
 * Sends JSON POSTs carrying a bearer secret to fixed /bridge/ paths of the access service and
 * validates each reply before handing it to the bridge. check and publishBank share 16 permits and
 * fail at once when none is free; pending, acknowledge and setBlocked go through post without
 * taking a permit. Redirects are never followed, and check and post reject reply bodies over 8192
 * characters. Failures inside the asynchronous chain surface as exceptionally completed futures.
 */
package be.dalbevo.copainmods.whitelist;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;

public final class WhitelistClient implements AutoCloseable {
    /**
     * proofCode is non-null only when challenge is true and a proof was requested.
     */
    public record Decision(boolean allowed, boolean challenge, String reason, String discordId, String linkId, String proofCode) {}
    public record Profile(UUID uuid, String name) {}
    /**
     * Pending, Payload and Reply are the JSON shapes Gson reads and writes.
     */
    private record Pending(Profile[] profiles) {}

    private record Payload(String uuid, String name, String proofCode) {}

    private record Reply(boolean allowed, boolean challenge, String reason, String discordId, String linkId) {}

    /**
     * Connection attempts time out after 3 seconds; each request also sets its own 8-second
     * timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(3)).followRedirects(HttpClient.Redirect.NEVER)
        .build();

    private final URI endpoint;
    private final String secret;
    /**
     * Shared by check and publishBank, bounding those requests to 16 in flight.
     */
    private final Semaphore permits = new Semaphore(16);
    private static final Gson JSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    public WhitelistClient(URI origin, String secret) {
        this.endpoint = origin.resolve("/bridge/access");
        this.secret = secret;
    }

    public CompletableFuture<Void> publishBank(String payload) {
        // Fails immediately instead of waiting for a permit.
        if (!permits.tryAcquire()) return CompletableFuture.failedFuture(new IllegalStateException("Pont occupé"));
        var request = HttpRequest.newBuilder(endpoint.resolve("/bridge/bank"))
            .timeout(Duration.ofSeconds(8)).header("Authorization", "Bearer " + secret)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload)).build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
            .thenAccept(response -> { if (response.statusCode() != 200) throw new IllegalStateException("Synchronisation bancaire indisponible"); })
            .whenComplete((value, error) -> permits.release());
    }

    public CompletableFuture<Decision> check(UUID uuid, String name, boolean issueProof) {
        if (!permits.tryAcquire()) return CompletableFuture.failedFuture(new IllegalStateException("Guichet occupé."));
        // Four random bytes give eight uppercase hex characters; they are generated on every call
        // but sent only when issueProof is true.
        var nonce = new byte[4];
        RANDOM.nextBytes(nonce);
        var proof = issueProof ? HexFormat.of().withUpperCase().formatHex(nonce) : null;
        try {
            var request = HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofSeconds(8)).header("Authorization", "Bearer " + secret)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJson(new Payload(uuid.toString(), name, proof))))
                .build();
            return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
                if (response.statusCode() != 200 || response.body().length() > 8_192)
                    throw new IllegalStateException("Guichet indisponible.");
                // Gson returns null for an empty body, which the null check below rejects.
                var reply = JSON.fromJson(response.body(), Reply.class);
                // An allowed reply must carry a valid link; a challenge is only accepted when a proof was requested.
                if (reply == null || reply.reason() == null
                    || !Set.of("linked", "role", "proof", "unlinked").contains(reply.reason())
                    || (reply.allowed() && (!reply.reason().equals("linked") || reply.discordId() == null
                        || !reply.discordId().matches("[0-9]{17,20}") || reply.linkId() == null || !reply.linkId().matches("[a-f0-9]{64}")))
                    || (reply.challenge() && (!issueProof || !reply.reason().equals("proof"))))
                    throw new IllegalStateException("Réponse du guichet invalide.");
                // Returns the locally generated proof only for a challenge, so the code shown to
                // the player is the one that was sent.
                return new Decision(reply.allowed(), reply.challenge(), reply.reason(), reply.discordId(), reply.linkId(), reply.challenge() ? proof : null);
            }).whenComplete((decision, error) -> permits.release());
        } catch (RuntimeException error) {
            // If building the request throws, whenComplete was never attached, so the permit is
            // released here.
            permits.release();
            return CompletableFuture.failedFuture(error);
        }
    }

    /**
     * Shared by the calls that do not take a permit; a non-200 status or an oversized body fails
     * the future.
     */
    private CompletableFuture<String> post(String path, Object body) {
        var request = HttpRequest.newBuilder(endpoint.resolve(path))
            .timeout(Duration.ofSeconds(8)).header("Authorization", "Bearer " + secret)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(JSON.toJson(body))).build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() != 200 || response.body().length() > 8_192)
                throw new IllegalStateException("Confirmation whitelist indisponible.");
            return response.body();
        });
    }

    public CompletableFuture<List<Profile>> pending() {
        return post("/bridge/pending", java.util.Map.of()).thenApply(body -> {
            var reply = JSON.fromJson(body, Pending.class);
            // At most 20 profiles, and a single invalid profile rejects the whole batch.
            if (reply == null || reply.profiles() == null || reply.profiles().length > 20)
                throw new IllegalStateException("File whitelist invalide.");
            for (var profile : reply.profiles()) {
                // Names must be 3 to 16 letters, digits or underscores.
                if (profile == null || profile.uuid() == null || profile.name() == null
                    || !profile.name().matches("[A-Za-z0-9_]{3,16}")) throw new IllegalStateException("Profil whitelist invalide.");
            }
            return List.of(reply.profiles());
        });
    }

    public CompletableFuture<Void> acknowledge(UUID uuid, String name, Decision decision) {
        // Map.of rejects null values, so the decision must carry discordId and linkId; check
        // requires both on allowed replies.
        return post("/bridge/ack", java.util.Map.of("uuid", uuid.toString(), "name", name,
            "discordId", decision.discordId(), "linkId", decision.linkId())).thenAccept(body -> {
            // The body must be a JSON object with ack true; any other body makes the parse or the
            // check throw, failing the future.
            var reply = JsonParser.parseString(body).getAsJsonObject();
            if (!reply.has("ack") || !reply.get("ack").getAsBoolean()) throw new IllegalStateException("Ajout non confirmé.");
        });
    }

    public CompletableFuture<Void> setBlocked(UUID uuid, String name, boolean blocked, String actor) {
        return post("/bridge/admin", java.util.Map.of("uuid", uuid.toString(), "name", name, "blocked", blocked, "actor", actor))
            .thenAccept(body -> {
                var reply = JsonParser.parseString(body).getAsJsonObject();
                // Same rule as acknowledge, with the ok field.
                if (!reply.has("ok") || !reply.get("ok").getAsBoolean()) throw new IllegalStateException("Action whitelist non confirmée.");
            });
    }

    @Override public void close() { http.close(); }
}
