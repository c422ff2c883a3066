/*
 * Keeps one supply contract per device between a supplier and a customer, and bills metered energy
 * into credits. The customer's wallet and the supplier's treasury live in maps that the caller
 * passes in. A contract goes through `offer`, then `accept` by its customer, then repeated
 * `settle` calls, then `close`; once closed, a later `offer` on the same device archives it.
 * Credit fractions left over from integer division carry over between settlements in `fractions`.
 * Daily revenue per supplier comes either from a scan of `history` or, once `settle` has run, from
 * the `revenueDays` index. `validate` checks loaded state against the same bounds that the
 * mutating methods keep.
 */
package be.dalbevo.copainmods.power.energy;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PowerAccounts {
    /**
     * `creditsPerKwh` is the price, `fePerKwh` is the divisor that turns metered units into kWh,
     * `cursor` is the last meter reading billed, and `paid` is the running total of credits
     * charged.
     */
    public record Contract(String device, String supplier, String customer, long creditsPerKwh,
                           long fePerKwh, long cursor, long remainder, long paid, boolean accepted,
                           boolean closed, long createdAt) {}
    public record Payment(String device, String supplier, String customer, long energyFe, long credits, long at) {}

    public Map<String, Contract> contracts = new LinkedHashMap<>();
    public List<Payment> history = new ArrayList<>();
    public Map<String, Long> fractions = new LinkedHashMap<>();
    public List<Contract> archived = new ArrayList<>();
    /**
     * Keys are "supplier/day", where day is the payment time divided by 86_400_000, and values are
     * the credits summed for that day.
     */
    public Map<String, Long> revenueDays = new LinkedHashMap<>();
    public boolean revenueIndexed;
    /**
     * Called only from `settle`, so the index covers only the payments still held in the capped
     * history. Zero-credit payments add no key.
     */
    private void indexRevenue() {
        if (revenueIndexed) return;
        for (Payment payment : history) {
            if (payment.credits() > 0) {
                revenueDays.merge(payment.supplier() + "/" + (payment.at() / 86_400_000L), payment.credits(), Math::addExact);
            }
        }
        revenueIndexed = true;
    }
    /**
     * Both day bounds are inclusive. Before indexing, the method scans history; after indexing, it
     * reads the index, which `settle` prunes to about 366 days.
     */
    public long revenue(String supplier, long firstDay, long lastDay) {
        long total = 0;
        if (!revenueIndexed) {
            for (Payment payment : history) {
                if (payment.supplier().equals(supplier)
                        && payment.at() / 86_400_000L >= firstDay && payment.at() / 86_400_000L <= lastDay) {
                    total = Math.addExact(total, payment.credits());
                }
            }
            return total;
        }
        for (var entry : revenueDays.entrySet()) {
            // The method splits at the last slash, so the supplier part may contain any characters
            // except that the day must follow the final slash.
            int separator = entry.getKey().lastIndexOf('/');
            if (!entry.getKey().substring(0, separator).equals(supplier)) continue;
            long day = Long.parseLong(entry.getKey().substring(separator + 1));
            if (day >= firstDay && day <= lastDay) total = Math.addExact(total, entry.getValue());
        }
        return total;
    }
    /**
     * The key leaves out the device, so all contracts with the same supplier, customer and
     * `fePerKwh` share one carried remainder, including a replacement contract on the same device.
     */
    private static String fractionKey(Contract contract) {
        return contract.supplier() + "/" + contract.customer() + "/" + contract.fePerKwh();
    }
    public long fraction(String device) {
        Contract contract = require(device);
        return Math.addExact(contract.remainder(), fractions.getOrDefault(fractionKey(contract), 0L));
    }

    /**
     * `price` becomes `creditsPerKwh`, `conversion` becomes `fePerKwh`, and `meter` becomes the
     * starting cursor, so energy read before the offer is never billed.
     */
    public Contract offer(String device, String supplier, String customer, long price,
                          long conversion, long meter, long now) {
        // `UUID.fromString` rejects malformed ids with `IllegalArgumentException` and discards the
        // result.
        UUID.fromString(device); UUID.fromString(supplier); UUID.fromString(customer);
        if (price < 1 || price > 1_000_000 || conversion < 1 || meter < 0)
            throw new IllegalArgumentException("Tarif, conversion ou compteur invalide");
        Contract current = contracts.get(device);
        if (current != null && !current.closed())
            throw new IllegalArgumentException("Un contrat existe déjà sur cette borne.");
        // Only a closed contract reaches this point; the archive keeps its newest 10_000 entries.
        if (current != null) {
            archived.add(current);
            if (archived.size() > 10_000) archived.removeFirst();
        }
        Contract contract = new Contract(device, supplier, customer, price, conversion, meter, 0, 0, false, false, now);
        contracts.put(device, contract);
        return contract;
    }

    /**
     * Only the contract's customer may accept, and only while the contract is open. Accepting
     * again rewrites the same values.
     */
    public void accept(String device, String actor) {
        Contract current = require(device);
        if (!current.customer().equals(actor) || current.closed())
            throw new IllegalArgumentException("Client du contrat requis");
        contracts.put(device, new Contract(current.device(), current.supplier(), current.customer(), current.creditsPerKwh(),
                current.fePerKwh(), current.cursor(), current.remainder(), current.paid(), true, false, current.createdAt()));
    }

    public Contract require(String device) {
        Contract contract = contracts.get(device);
        if (contract == null) throw new IllegalArgumentException("Aucun contrat fournisseur");
        return contract;
    }

    /**
     * Here is a worked case with price 3, `fePerKwh` 1000, cursor 0, meter 2500 and carried
     * fraction 400. The sum is 2500*3+400 = 7900, which divides to cost 7 and remainder 900. The
     * 900 is stored for the next settlement.
     */
    public long settle(String device, long actualMeter, Map<String, Long> wallets,
                       Map<String, Long> companies, long now) {
        Contract contract = require(device);
        // The cursor stays put here, so energy drawn before acceptance is billed at the first
        // settlement after it.
        if (contract.closed() || !contract.accepted()) return 0;
        if (actualMeter < contract.cursor())
            throw new IllegalArgumentException("Compteur restauré en arrière ; intervention fournisseur requise.");
        long delta = actualMeter - contract.cursor();
        // A zero delta changes no state, not even the revenue pruning.
        if (delta == 0) return 0;
        // `BigInteger` keeps the product from overflowing. `longValueExact` throws
        // `ArithmeticException` if the quotient does not fit a `long`.
        var owed = BigInteger.valueOf(delta).multiply(BigInteger.valueOf(contract.creditsPerKwh()));
        owed = owed.add(BigInteger.valueOf(fraction(device)));
        var result = owed.divideAndRemainder(BigInteger.valueOf(contract.fePerKwh()));
        long cost = result[0].longValueExact();
        long remainder = result[1].longValueExact();
        long wallet = wallets.getOrDefault(contract.customer(), 0L);
        long treasury = companies.getOrDefault(contract.supplier(), 0L);
        // The wallet check comes before any writes, so an unpaid bill leaves the wallet, treasury,
        // contract and fraction unchanged.
        if (wallet < cost) throw new IllegalArgumentException(
                "Facture électrique impayée : " + cost + " C$. Sortie suspendue.");
        long supplierAfter = Math.addExact(treasury, cost);
        long paidAfter = Math.addExact(contract.paid(), cost);
        indexRevenue();
        if (cost > 0) revenueDays.merge(contract.supplier() + "/" + (now / 86_400_000L), cost, Math::addExact);
        // With a current day of 20000, the horizon is 19634, so keys for day 19633 and earlier are
        // dropped.
        long horizon = now / 86_400_000L - 366L;
        revenueDays.keySet().removeIf(key -> Long.parseLong(key.substring(key.lastIndexOf('/') + 1)) < horizon);
        wallets.put(contract.customer(), wallet - cost);
        companies.put(contract.supplier(), supplierAfter);
        fractions.put(fractionKey(contract), remainder);
        // The contract's own remainder is reset to 0 because the leftover now lives in
        // `fractions`.
        contracts.put(device, new Contract(contract.device(), contract.supplier(), contract.customer(), contract.creditsPerKwh(),
                contract.fePerKwh(), actualMeter, 0, paidAfter, true, false, contract.createdAt()));
        // The payment is recorded even when the cost is 0, and history keeps its newest 10_000
        // entries.
        history.add(new Payment(device, contract.supplier(), contract.customer(), delta, cost, now));
        if (history.size() > 10_000) history.removeFirst();
        return cost;
    }

    /**
     * The cursor is kept, and `settle` returns 0 for closed contracts, so nothing more is billed.
     */
    public void close(String device) {
        Contract current = require(device);
        contracts.put(device, new Contract(current.device(), current.supplier(), current.customer(), current.creditsPerKwh(),
                current.fePerKwh(), current.cursor(), current.remainder(), current.paid(), current.accepted(), true, current.createdAt()));
    }

    /**
     * `NumberFormatException` and `UUID.fromString` failures are both `IllegalArgumentException`s,
     * so every rejection reaches the caller as that type. The size caps match the trimming done in
     * `offer` and `settle`.
     */
    public void validate() {
        if (revenueDays == null || revenueDays.size() > 100_000) throw new IllegalArgumentException("Revenus électriques invalides");
        revenueDays.forEach((key, value) -> {
            int separator = key.lastIndexOf('/');
            if (separator < 1) throw new IllegalArgumentException();
            UUID.fromString(key.substring(0, separator));
            if (Long.parseLong(key.substring(separator + 1)) < 0 || value == null || value < 0)
                throw new IllegalArgumentException();
        });
        if (fractions == null || archived == null || fractions.size() > 100_000 || archived.size() > 10_000)
            throw new IllegalArgumentException("Fractions électriques invalides");
        fractions.forEach((key, value) -> {
            String[] parts = key.split("/");
            if (parts.length != 3) throw new IllegalArgumentException();
            UUID.fromString(parts[0]); UUID.fromString(parts[1]);
            long denominator = Long.parseLong(parts[2]);
            // Each stored fraction must lie in [0, denominator), the range a remainder from
            // `settle` can take.
            if (denominator < 1 || value == null || value < 0 || value >= denominator)
                throw new IllegalArgumentException("Fraction invalide");
        });
        if (contracts == null || history == null || contracts.size() > 100_000 || history.size() > 10_000)
            throw new IllegalArgumentException("Registre électrique invalide");
        contracts.forEach((device, contract) -> {
            UUID.fromString(device); UUID.fromString(contract.supplier()); UUID.fromString(contract.customer());
            // These bounds repeat the price range from `offer` and the rule that a remainder stays
            // below its divisor.
            if (!device.equals(contract.device()) || contract.creditsPerKwh() < 1 || contract.creditsPerKwh() > 1_000_000
                    || contract.fePerKwh() < 1 || contract.cursor() < 0 || contract.remainder() < 0
                    || contract.remainder() >= contract.fePerKwh() || contract.paid() < 0)
                throw new IllegalArgumentException("Contrat électrique invalide");
        });
        for (Payment payment : history) if (payment.energyFe() < 0 || payment.credits() < 0
                || !contracts.containsKey(payment.device())) throw new IllegalArgumentException("Paiement électrique invalide");
    }
}
