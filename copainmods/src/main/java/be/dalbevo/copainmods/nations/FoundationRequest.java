/*
 * An immutable foundation quote, validated in its compact constructor and hashed into a SHA-256
 * fingerprint that FoundationClaimJournal checks on every read.
 */
package be.dalbevo.copainmods.nations;

import be.dalbevo.copainmods.territories.ChunkKey;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** One complete, immutable quote: retrying a fingerprint must replay this exact intention. */
public record FoundationRequest(
    UUID operation, UUID civilization, UUID municipality, UUID actor, String name, String slug, int color,
    String description, ChunkKey chunk, UUID team, long fee, long createdAt
) {
    public FoundationRequest {
        Objects.requireNonNull(operation);
        Objects.requireNonNull(civilization);
        Objects.requireNonNull(municipality);
        Objects.requireNonNull(actor);
        Objects.requireNonNull(chunk);
        Objects.requireNonNull(team);
        // The stored name is replaced by its display form. The key call only rejects reserved
        // names, and its result is discarded.
        name = CivilizationNames.display(name);
        CivilizationNames.key(name);
        // The slug is a lowercase letter followed by 2 to 31 lowercase letters, digits or hyphens,
        // so 3 to 32 characters. The color must be a 24-bit RGB value. The description is at most
        // 512 characters with no control characters. The fee must be between 0 and 1,000,000,000.
        if (slug == null || !slug.matches("[a-z][a-z0-9-]{2,31}") || color < 0 || color > 0xffffff
            || description == null || description.length() > 512
            || description.codePoints().anyMatch(Character::isISOControl)
            || fee < 0L || fee > 1_000_000_000L || createdAt < 0L) {
            throw new IllegalArgumentException("Devis de fondation invalide.");
        }
    }

    /** Text fields are length-prefixed as UTF-8 bytes, so no delimiter can be ambiguous. */
    public String fingerprint() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            // The version tag and the field order are both hashed. Changing either changes every
            // fingerprint, so existing journal entries would no longer match.
            for (String field : List.of(
                "copainnations.foundation.v1", operation.toString(), civilization.toString(),
                municipality.toString(), actor.toString(), name, slug, description, chunk.dimension(), team.toString()
            )) {
                // Thanks to the length prefix, "ab" followed by "c" hashes as lengths 2 and 1,
                // which differs from "a" followed by "bc" with lengths 1 and 2.
                byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
                data.writeInt(bytes.length);
                data.write(bytes);
            }
            data.writeInt(color);
            data.writeInt(chunk.x());
            data.writeInt(chunk.z());
            data.writeLong(fee);
            data.writeLong(createdAt);
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(output.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException ex) {
            // UTF-8 and SHA-256 are always available, and writing to a ByteArrayOutputStream does
            // not fail, so this path is treated as impossible.
            throw new AssertionError(ex);
        }
    }
}
