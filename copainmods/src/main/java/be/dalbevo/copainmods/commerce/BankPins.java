/*
 * Checks and stores account PINs through commerce ledger transactions and passes the outcome to
 * AtmAccess. submit requires an ATM session with an inserted card and validates the format. It
 * then creates the PIN, checks it or counts a failure inside one transaction, and unlocks or locks
 * the session once that returns. reset, for bank administrators, deletes the stored record and
 * relocks the target's session if they are online. Only a random per-account salt, the hash, the
 * failure count and the block time are kept.
 */
package be.dalbevo.copainmods.commerce;

import be.dalbevo.copainmods.permissions.ServerPermissions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * ATM PIN of each account (BankingState.pins): salted SHA-256, created at the first entry with an inserted
 * card. A right PIN unlocks the ATM session; five wrong ones block the account's PIN until /banque pinreinitialiser.
 */
public final class BankPins {
    /**
     * Source of the 16-byte per-account salts.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int TRIES = 5;

    public static String submit(ServerPlayer p, String pin) {
        AtmAccess.require(p, false);
        if (!AtmAccess.hasCard(p)) throw new IllegalArgumentException("Insère ta carte bancaire dans le distributeur.");
        // Null and anything other than 4 to 6 ASCII digits are refused before any state is
        // touched.
        if (pin == null || !pin.matches("[0-9]{4,6}")) throw new IllegalArgumentException("Le PIN compte 4 à 6 chiffres.");
        String actor = p.getStringUUID();
        // One-element array so the transaction lambda can report the outcome to the code after it.
        boolean[] unlocked = {false};
        // A wrong PIN is an answer, not a refusal: the failure count must be committed.
        String result = CommerceService.get(p.server).ledger().transact(p, null, "card.pin", false, (s, b) -> {
            long now = System.currentTimeMillis();
            BankingState.Pin old = s.banking.pins.get(actor);
            if (old == null) {
                byte[] salt = new byte[16];
                RANDOM.nextBytes(salt);
                String hex = HexFormat.of().formatHex(salt);
                // A first entry sets this PIN. The salt is stored as 32 hex characters and both
                // counters start at zero.
                s.banking.pins.put(actor, new BankingState.Pin(hex, hash(hex, pin), 0, 0));
                unlocked[0] = true;
                return "PIN créé et validé. Retiens-le : il sera demandé à chaque session.";
            }
            // A block set by failures is Long.MAX_VALUE, always later than now, so it lasts until
            // reset removes the record.
            if (old.blockedUntil() > now)
                throw new IllegalArgumentException("PIN bloqué après " + TRIES + " erreurs : demande une réinitialisation à un administrateur bancaire.");
            // Hashes the entry with the stored salt and compares the two hex strings' bytes with
            // MessageDigest.isEqual.
            if (MessageDigest.isEqual(hash(old.salt(), pin).getBytes(StandardCharsets.US_ASCII), old.hash().getBytes(StandardCharsets.US_ASCII))) {
                // Writes only when there is a count or block to clear, so a clean record is left
                // untouched.
                if (old.failures() != 0 || old.blockedUntil() != 0) s.banking.pins.put(actor, new BankingState.Pin(old.salt(), old.hash(), 0, 0));
                unlocked[0] = true;
                return "PIN validé. Opérations bancaires autorisées.";
            }
            // A nonzero block that has already passed restarts the count at one. Otherwise, with
            // four stored failures, this gives five, which reaches TRIES and stores the permanent
            // block.
            int failures = (old.blockedUntil() != 0 ? 0 : old.failures()) + 1;
            s.banking.pins.put(actor, new BankingState.Pin(old.salt(), old.hash(), failures, failures >= TRIES ? Long.MAX_VALUE : 0));
            return failures >= TRIES ? "PIN incorrect. PIN bloqué jusqu'à sa réinitialisation."
                    : "PIN incorrect (" + failures + "/" + TRIES + " essais).";
        });
        // If transact throws, this step is skipped and the session's lock state is not changed
        // here.
        if (unlocked[0]) AtmAccess.unlock(p); else AtmAccess.lock(p);
        return result;
    }

    public static String reset(ServerPlayer actor, String player) {
        ServerPermissions.require(actor, "commerce.bankadmin");
        UUID target = target(actor, player);
        String result = CommerceService.get(actor.server).ledger().transact(actor, CommerceOperations.id(), "bank.pin.reset:" + target, false, (s, b) -> {
            // Removing the record is the whole reset; a player with no record gets a refusal
            // message instead.
            if (s.banking.pins.remove(target.toString()) == null) throw new IllegalArgumentException("Aucun PIN enregistré pour ce joueur.");
            return "PIN réinitialisé : la prochaine saisie au distributeur créera un nouveau PIN.";
        });
        // Relocks an online target, so their next ATM operation needs a PIN entry again.
        ServerPlayer online = actor.server.getPlayerList().getPlayer(target);
        if (online != null) AtmAccess.lock(online);
        return result;
    }

    /**
     * Resolves the text first as an online player's name, then as a literal UUID, then through the
     * server's profile cache; if none matches, the request is refused.
     */
    private static UUID target(ServerPlayer actor, String name) {
        ServerPlayer online = actor.server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID();
        try {
            return UUID.fromString(name);
        } catch (IllegalArgumentException ignored) {}
        return actor.server.getProfileCache().get(name).map(profile -> profile.getId())
                .orElseThrow(() -> new IllegalArgumentException("Joueur inconnu : utilise son pseudo Minecraft exact ou son UUID."));
    }

    /**
     * SHA-256 over the salt's hex text followed by the PIN, returned as 64 lowercase hex
     * characters. Java platforms are required to provide SHA-256, so the checked exception is only
     * rewrapped.
     */
    private static String hash(String salt, String pin) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + pin).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private BankPins() {
    }
}
