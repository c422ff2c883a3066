/*
 * Checks each optional integration mod before it is used, and falls back to an inert adapter
 * carrying a reason when a check fails. failure runs its checks in order: the enabled flag,
 * presence, exact version, then the SHA-256 of the mod's jar against a pinned value. It returns
 * null only when all of them pass. economy and estate turn that result into either the real
 * adapter or a stub whose diagnostic gives the reason, while inventory only reports versions of
 * other mods.
 */
package be.dalbevo.copainmods.integration;

import be.dalbevo.copainmods.api.EconomyAdapter;
import be.dalbevo.copainmods.api.PropertyAdapter;
import be.dalbevo.copainmods.integration.estatemod.EstateModAdapter;
import be.dalbevo.copainmods.integration.evoeconomy.EvoEconomyAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

public final class IntegrationAudit {
    /**
     * The expected digests are lowercase hex; HexFormat.of() also produces lowercase, so a plain
     * equals comparison matches.
     */
    public static final String EVO_HASH = "5dbde33c767a8b119b45bccd4b56749828c1e745dd0139c39cb528e1f0d486c5";
    public static final String ESTATE_HASH = "6f92f25fd4ec727024d14560be0d408ac87b212c11176b4b493d426b514dfceb";

    private IntegrationAudit() {
    }

    /**
     * Returns null when the mod may be used, otherwise a message that starts with the id and
     * UNAVAILABLE or INCOMPATIBLE. The first failing check wins, so a disabled integration is
     * never looked up.
     */
    private static String failure(String id, String version, String expectedHash, boolean enabled) {
        if (!enabled) {
            return id + " : UNAVAILABLE — intégration désactivée.";
        }
        Optional<? extends ModContainer> info = ModList.get().getModContainerById(id);
        if (info.isEmpty()) {
            return id + " : UNAVAILABLE — mod absent.";
        }
        String actualVersion = info.get().getModInfo().getVersion().toString();
        // The version must match exactly as a string, so any other release, newer or older, counts
        // as incompatible.
        if (!version.equals(actualVersion)) {
            return id + " : INCOMPATIBLE — version " + actualVersion + "; attendue : " + version;
        }
        // Only the exact audited jar is accepted: compare its SHA-256 with the expected one.
        Path path = info.get().getModInfo().getOwningFile().getFile().getFilePath();
        try {
            // Streams the file in 8 KiB chunks, so the whole jar is never held in memory.
            try (InputStream in = Files.newInputStream(path)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
                if (!HexFormat.of().formatHex(digest.digest()).equals(expectedHash)) {
                    return id + " : INCOMPATIBLE — empreinte du JAR non auditée.";
                }
            }
        } catch (IOException | NoSuchAlgorithmException ex) {
            // A read error or a missing algorithm becomes an incompatibility message, so the
            // caller gets a stub instead of an exception.
            return id + " : INCOMPATIBLE — empreinte illisible.";
        }
        return null;
    }

    public static EconomyAdapter economy(boolean enabled) {
        String reason = failure("evoeconomy", "1.7.6-beta", EVO_HASH, enabled);
        // The stub reports readable as false and throws the reason on any balance read, so callers
        // should check readable first.
        return reason == null ? new EvoEconomyAdapter() : new EconomyAdapter() {
            @Override
            public long personalBalance(UUID player) {
                throw new IllegalArgumentException(reason);
            }

            @Override
            public boolean readable() {
                return false;
            }

            @Override
            public String diagnostic() {
                return reason;
            }
        };
    }

    public static PropertyAdapter estate(MinecraftServer server, boolean enabled) {
        String reason = failure("estatemod", "0.7.4", ESTATE_HASH, enabled);
        // The stub reports the adapter as unavailable and denies every operation.
        return reason == null ? new EstateModAdapter(server) : new PropertyAdapter() {
            @Override
            public boolean available() {
                return false;
            }

            @Override
            public boolean mayOperate(UUID property, UUID player) {
                return false;
            }

            @Override
            public String diagnostic() {
                return reason;
            }
        };
    }

    public static String inventory() {
        // These mods are only reported for information, and an absent one is listed as absent.
        Set<String> ids = Set.of(
                "ftbchunks", "ftbteams", "ftbquests", "minecolonies", "mekanism",
                "create", "ae2", "sophisticatedstorage", "lightmanscurrency");
        ArrayList<String> lines = new ArrayList<>();
        for (String id : ids) {
            lines.add(id + ": "
                    + ModList.get().getModContainerById(id)
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse("absent") + " (aucun adaptateur métier actif)");
        }
        // Set.of has no defined iteration order, so the lines are sorted to keep the output
        // stable.
        Collections.sort(lines);
        return String.join("\n", lines);
    }
}
