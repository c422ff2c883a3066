package be.dalbevo.copainmods.commerce;

import java.util.UUID;

public final class CommerceOperations {
    /**
     * 86,400,000 ms is 24 hours; validate rejects ids whose embedded time is older than this.
     */
    public static final long LIFETIME = 86_400_000L;
    // Time-ordered id: millisecond timestamp in the high bits, version 7 nibble, 12 random bits.
    public static UUID id() {
        long now = System.currentTimeMillis();
        UUID random = UUID.randomUUID();
        return new UUID((now << 16) | 0x7000 | (random.getMostSignificantBits() & 0xfff),
            random.getLeastSignificantBits());
    }
    /**
     * Undoes the shift in id(), dropping the version nibble and the random bits.
     */
    public static long time(UUID id) { return id.getMostSignificantBits() >>> 16; }
    // Accepts ids at most five minutes ahead of now and no older than LIFETIME.
    public static void validate(UUID id, long now) {
        if (id.version() != 7 || time(id) > now + 300_000 || now - time(id) > LIFETIME) {
            throw new IllegalArgumentException("Opération expirée. Actualise le menu avant de continuer.");
        }
    }
}
