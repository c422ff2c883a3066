/*
 * Holds a journal of foundation fee receipts, keyed by operation UUID string, and the total of
 * fees currently held back from players. charge debits the actor's balance into that reserve,
 * refund pays it back, and cancel records an operation that was never paid. Each begins with
 * lookup, which rejects a stored receipt that disagrees with the request. A repeated call returns
 * the same receipt string without moving money again. validate checks the whole journal and the
 * rule that heldFees equals the fees of all receipts that are neither refunded nor cancelled.
 */
package be.dalbevo.copainmods.nations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class NationsMoney {
    /**
     * charge and cancel refuse to add an entry once the journal reaches this size, and validate
     * rejects any larger journal.
     */
    private static final int MAX_RECEIPTS = 100_000;

    public record Receipt(
            String actor,
            String fingerprint,
            long fee,
            boolean refunded,
            boolean cancelled
    ) {
    }

    public Map<String, Receipt> receipts = new LinkedHashMap<>();
    public long heldFees;

    /**
     * Returns null when the operation has no receipt. The refunded and cancelled flags are not
     * compared, but a receipt whose actor, fingerprint or fee differ from the request throws.
     */
    public Receipt lookup(FoundationRequest request) {
        Receipt receipt = receipts.get(request.operation().toString());
        if (receipt != null && (!receipt.actor().equals(request.actor().toString())
                || !receipt.fingerprint().equals(request.fingerprint())
                || receipt.fee() != request.fee())) {
            throw new IllegalArgumentException("Reçu Nations contradictoire ; inspection requise.");
        }
        return receipt;
    }

    public String charge(Map<String, Long> balances, FoundationRequest request) {
        Receipt previous = lookup(request);
        // Replaying a charge that already has an active receipt returns the same payment receipt
        // without debiting again.
        if (previous != null) {
            if (previous.refunded() || previous.cancelled()) {
                throw new IllegalArgumentException("Fondation déjà remboursée ou annulée.");
            }
            return paymentReceipt(request);
        }
        if (receipts.size() >= MAX_RECEIPTS) {
            throw new IllegalArgumentException("Journal Nations plein ; maintenance requise.");
        }
        String actor = request.actor().toString();
        // An actor missing from balances counts as holding 0.
        long before = balances.getOrDefault(actor, 0L);
        if (before < request.fee()) {
            throw new IllegalArgumentException("Fondation : solde EvoEconomy insuffisant.");
        }
        // All arithmetic is done before any field is written, so an overflow throws with balances,
        // heldFees and receipts unchanged. Example: balance 1000, fee 250, heldFees 0 gives
        // balance 750, heldFees 250 and a new active receipt.
        long held = Math.addExact(heldFees, request.fee());
        balances.put(actor, Math.subtractExact(before, request.fee()));
        heldFees = held;
        receipts.put(
                request.operation().toString(),
                new Receipt(actor, request.fingerprint(), request.fee(), false, false));
        return paymentReceipt(request);
    }

    public String refund(Map<String, Long> balances, FoundationRequest request) {
        Receipt previous = lookup(request);
        // No receipt, or a cancelled one, means nothing was ever debited for this operation.
        if (previous == null || previous.cancelled()) {
            throw new IllegalArgumentException("Aucun paiement à rembourser.");
        }
        // A second refund changes nothing and returns the same refund receipt.
        if (previous.refunded()) {
            return refundReceipt(request);
        }
        // Guards the reserve against going negative when the journal and heldFees disagree.
        if (heldFees < request.fee()) {
            throw new IllegalArgumentException("Réserve Nations incohérente.");
        }
        long balance = Math.addExact(
                balances.getOrDefault(previous.actor(), 0L),
                request.fee());
        balances.put(previous.actor(), balance);
        heldFees -= request.fee();
        // The refunded receipt stays in the journal, so a later charge for the same operation is
        // refused.
        receipts.put(request.operation().toString(), new Receipt(
                previous.actor(),
                previous.fingerprint(),
                previous.fee(),
                true,
                false));
        return refundReceipt(request);
    }

    public static String paymentReceipt(FoundationRequest request) {
        return "nations:pay:" + request.operation();
    }

    public static String refundReceipt(FoundationRequest request) {
        return "nations:refund:" + request.operation();
    }

    public String cancel(FoundationRequest request) {
        Receipt previous = lookup(request);
        // Both active and refunded receipts land here, since neither is cancelled.
        if (previous != null && !previous.cancelled()) {
            throw new IllegalArgumentException("Paiement déjà engagé : remboursement requis.");
        }
        // A cancelled receipt takes a journal slot and makes any later charge for that operation
        // throw; repeating cancel adds nothing.
        if (previous == null) {
            if (receipts.size() >= MAX_RECEIPTS) {
                throw new IllegalArgumentException("Journal Nations plein.");
            }
            receipts.put(
                    request.operation().toString(),
                    new Receipt(
                            request.actor().toString(),
                            request.fingerprint(),
                            request.fee(),
                            false,
                            true));
        }
        return "nations:cancel:" + request.operation();
    }

    public void validate() {
        if (receipts == null || receipts.size() > MAX_RECEIPTS || heldFees < 0) {
            throw new IllegalArgumentException("Registre financier Nations invalide.");
        }
        // Only receipts that are neither refunded nor cancelled still hold funds.
        long sum = 0;
        for (Map.Entry<String, Receipt> entry : receipts.entrySet()) {
            // A malformed key or actor makes UUID.fromString throw IllegalArgumentException, the
            // same type as the checks below.
            UUID.fromString(entry.getKey());
            Receipt receipt = Objects.requireNonNull(entry.getValue());
            UUID.fromString(receipt.actor());
            // The fingerprint must be exactly 64 lowercase hex characters, the fee must lie
            // between 0 and 1,000,000,000, and a receipt may not be both refunded and cancelled.
            if (receipt.fingerprint() == null || !receipt.fingerprint().matches("[0-9a-f]{64}")
                    || receipt.fee() < 0
                    || receipt.fee() > 1_000_000_000L
                    || receipt.refunded() && receipt.cancelled()) {
                throw new IllegalArgumentException("Reçu financier Nations invalide.");
            }
            if (!receipt.refunded() && !receipt.cancelled()) {
                sum = Math.addExact(sum, receipt.fee());
            }
        }
        // Example: active receipts of 250 and 100 plus a refunded one of 400 give a sum of 350,
        // which heldFees must equal.
        if (sum != heldFees) {
            throw new IllegalArgumentException("Réserve financière Nations incohérente.");
        }
    }
}
