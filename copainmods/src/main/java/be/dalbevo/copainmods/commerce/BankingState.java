/*
 * Holds the company banking ledger in public, insertion-ordered maps: licences, banks, installed
 * devices, each bank's own capital, players' deposits per bank, fee terms, loans and PIN records.
 * deposit, withdraw, accept and repay move amounts between these maps and a caller-supplied evo
 * balance map through MarketState.credit and MarketState.debit. A loan is created by offer, taken
 * up once by its borrower with accept, then reduced by repay. validate checks a loaded state and
 * throws on the first inconsistent entry.
 */
package be.dalbevo.copainmods.commerce;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BankingState {
  public record License(String administrator, boolean active, long at) {}
  public record Bank(String company, String name, long created) {}
  public record Device(String installer, String bank, String type, long amount, String checkout, boolean paid) {}
  /**
   * Rates are per ten-thousand of the amount, since fee divides by 10,000. The compact constructor
   * throws for fees above 1000 (10%), interest above 3000 (30%) or durations outside 1 to 365
   * days, so every Terms instance is in range.
   */
  public record Terms(int depositBps, int paymentBps, int loanBps, int loanDays) {
    public Terms {
      if (depositBps < 0 || depositBps > 1000 || paymentBps < 0 || paymentBps > 1000
          || loanBps < 0 || loanBps > 3000 || loanDays < 1 || loanDays > 365)
        throw new IllegalArgumentException("Frais : 0 à 1000 points de base ; intérêt : 0 à 3000 ; durée : 1 à 365 jours.");
    }
  }
  /**
   * due is principal plus interest, and remaining counts down from due as repayments arrive.
   * expires is a millisecond timestamp, and accepted false means the loan is still only an offer.
   */
  public record Loan(String bank, String borrower, long principal, long due, long remaining, long expires, boolean accepted) {}
  public Map<String, Terms> terms = new LinkedHashMap<>();
  public Map<String, Loan> loans = new LinkedHashMap<>();
  /**
   * A bank with no stored terms gets a fresh default on every call: no deposit or payment fee, and
   * 500 (5%) interest over 30 days. The default is never stored.
   */
  public Terms terms(String bank) { return terms.getOrDefault(bank, new Terms(0, 0, 500, 30)); }
  /**
   * Rounds up by adding 9999 before flooring. For example, 1001 at 500 gives 510499 / 10000 = 51
   * against an exact 50.05, while 1000 at 500 gives exactly 50. Overflow throws
   * ArithmeticException.
   */
  public static long fee(long amount, int bps) { return Math.floorDiv(Math.addExact(Math.multiplyExact(amount, bps), 9999L), 10_000); }
  public void offer(String id, String bank, String borrower, long amount, long now) {
    requireBank(bank); MarketState.positive(amount); UUID.fromString(id); UUID.fromString(borrower);
    if (!licensed(bank)) throw new IllegalArgumentException("Licence active requise.");
    // Expired pending offers are purged before the duplicate check so they cannot block a new
    // offer; accepted loans are kept whatever their expiry.
    loans.entrySet().removeIf(e -> !e.getValue().accepted() && e.getValue().expires() <= now);
    // Each bank may hold one open offer or loan per borrower: a pending offer or an accepted loan
    // still owing blocks a new one, but a fully repaid loan with remaining 0 does not.
    if (loans.values().stream().anyMatch(l -> l.bank().equals(bank) && l.borrower().equals(borrower) && l.remaining() > 0))
      throw new IllegalArgumentException("Un prêt ou une offre existe déjà pour ce client.");
    Terms t = terms(bank); var due = Math.addExact(amount, fee(amount, t.loanBps()));
    // With default terms, 1000 gives due 1050, and remaining starts equal to due. expires is now +
    // 30 × 86,400,000 = now + 2,592,000,000 ms, which is also the last moment accept will take the
    // offer.
    loans.put(id, new Loan(bank, borrower, amount, due, due, Math.addExact(now, Math.multiplyExact((long) t.loanDays(), 86_400_000)), false));
  }
  public void accept(Map<String, Long> evo, String id, String actor, long now) {
    // Also refuses if the bank's licence has lapsed since the offer was made.
    var l = loans.get(id); if (l == null || l.accepted() || !l.borrower().equals(actor) || l.expires() <= now || !licensed(l.bank())) throw new IllegalArgumentException("Offre de prêt indisponible.");
    // Loans are funded from the bank's own capital, not from players' deposits. The borrower is
    // credited before capital is lowered, so a throwing credit leaves capital untouched.
    var held = capital.getOrDefault(l.bank(), 0L); if (held < l.principal()) throw new IllegalArgumentException("Trésorerie propre insuffisante pour financer ce prêt.");
    MarketState.credit(evo, actor, l.principal()); capital.put(l.bank(), held - l.principal());
    loans.put(id, new Loan(l.bank(), actor, l.principal(), l.due(), l.remaining(), l.expires(), true));
  }
  public void repay(Map<String, Long> evo, String id, String actor, long amount) {
    var l = loans.get(id); if (l == null || !l.accepted() || !l.borrower().equals(actor) || amount <= 0 || amount > l.remaining()) throw new IllegalArgumentException("Remboursement invalide.");
    // The new capital is computed with addExact before the debit, so an overflow aborts before the
    // player's balance moves. Capping amount at remaining means a loan cannot be overpaid.
    var next = Math.addExact(capital.getOrDefault(l.bank(), 0L), amount); MarketState.debit(evo, actor, amount); capital.put(l.bank(), next);
    // Fully repaid loans stay in the map with remaining 0.
    loans.put(id, new Loan(l.bank(), actor, l.principal(), l.due(), l.remaining() - amount, l.expires(), true));
  }
  public record Pin(String salt, String hash, int failures, long blockedUntil) {}
  public Map<String, Pin> pins = new LinkedHashMap<>();
  public Map<String, License> licenses = new LinkedHashMap<>();
  public Map<String, License> playerLicenses = new LinkedHashMap<>();
  public Map<String, String> licensedCreators = new LinkedHashMap<>(); // company UUID -> player UUID
  public Map<String, Bank> banks = new LinkedHashMap<>();
  public Map<String, Device> devices = new LinkedHashMap<>();
  public Map<String, Long> capital = new LinkedHashMap<>();
  public Map<String, Map<String, Long>> deposits = new LinkedHashMap<>();
  public boolean licensedPlayer(String player) { var l = playerLicenses.get(player); return l != null && l.active(); }
  /**
   * A company linked to a creator in licensedCreators also needs that player's licence to be
   * active; an unlinked company needs only its own active licence.
   */
  public boolean licensed(String company) { var l = licenses.get(company); return l != null && l.active() && (!licensedCreators.containsKey(company) || licensedPlayer(licensedCreators.get(company))); }
  public long balance(String bank, String player) { return deposits.getOrDefault(bank, Map.of()).getOrDefault(player, 0L); }
  public void deposit(Map<String, Long> evo, String bank, String actor, long amount) {
    // As in repay, the new balance is computed before the debit so an overflow throws before any
    // money moves.
    requireBank(bank); MarketState.positive(amount); var next = Math.addExact(balance(bank, actor), amount);
    MarketState.debit(evo, actor, amount); deposits.computeIfAbsent(bank, k -> new LinkedHashMap<>()).put(actor, next);
  }
  public void withdraw(Map<String, Long> evo, String bank, String actor, long amount) {
    requireBank(bank); MarketState.positive(amount); var held = balance(bank, actor);
    if (held < amount) throw new IllegalArgumentException("Dépôt bancaire insuffisant.");
    MarketState.credit(evo, actor, amount); deposits.get(bank).put(actor, held - amount);
  }
  public void requireBank(String bank) { if (!banks.containsKey(bank)) throw new IllegalArgumentException("Banque non créée."); }
  /**
   * Null playerLicenses, licensedCreators, terms, loans or pins become empty maps, while a null in
   * the five core maps throws.
   */
  public void validate() {
    if (playerLicenses == null) playerLicenses = new LinkedHashMap<>();
    if (licensedCreators == null) licensedCreators = new LinkedHashMap<>();
    playerLicenses.forEach((id, l) -> { UUID.fromString(id); if (l == null || l.at() < 0) throw new IllegalArgumentException("Licence joueur invalide"); UUID.fromString(l.administrator()); });
    licensedCreators.forEach((id, player) -> { UUID.fromString(id); UUID.fromString(player); if (!licenses.containsKey(id) || !playerLicenses.containsKey(player)) throw new IllegalArgumentException("Licence liée invalide"); });
    if (terms == null) terms = new LinkedHashMap<>(); if (loans == null) loans = new LinkedHashMap<>();
    if (loans.size() > 100_000) throw new IllegalArgumentException("Registre de prêts plein.");
    // Rebuilding a Terms reruns the compact constructor's range checks on the stored values.
    terms.forEach((bank, t) -> { requireBank(bank); if (t == null) throw new IllegalArgumentException("Tarifs absents"); new Terms(t.depositBps(), t.paymentBps(), t.loanBps(), t.loanDays()); });
    // Stored loans must keep 0 < principal ≤ MAX_PRICE, due ≥ principal, 0 ≤ remaining ≤ due, and
    // a bank that exists.
    loans.forEach((id, l) -> { UUID.fromString(id); if (l == null) throw new IllegalArgumentException("Prêt absent"); requireBank(l.bank()); UUID.fromString(l.borrower()); if (l.principal() <= 0 || l.principal() > MarketState.MAX_PRICE || l.due() < l.principal() || l.remaining() < 0 || l.remaining() > l.due() || l.expires() < 0) throw new IllegalArgumentException("Prêt invalide"); });
    if (pins == null) pins = new LinkedHashMap<>();
    // Salt must be 32 and hash 64 lowercase hex characters, with failures from 0 to 5.
    pins.forEach((id, p) -> { UUID.fromString(id); if (p == null || p.salt() == null || !p.salt().matches("[0-9a-f]{32}") || p.hash() == null || !p.hash().matches("[0-9a-f]{64}") || p.failures() < 0 || p.failures() > 5 || p.blockedUntil() < 0) throw new IllegalArgumentException("Protection PIN invalide"); });
    if (licenses == null || banks == null || devices == null || capital == null || deposits == null || banks.size() > 10000 || devices.size() > 100000) throw new IllegalArgumentException("Registre bancaire invalide.");
    licenses.forEach((k, l) -> { UUID.fromString(k); if (l == null || l.at() < 0) throw new IllegalArgumentException("Licence invalide"); UUID.fromString(l.administrator()); });
    banks.forEach((k, b) -> { UUID.fromString(k); if (b == null || !k.equals(b.company()) || b.name() == null || b.name().length() > 48 || b.created() < 0) throw new IllegalArgumentException("Banque invalide"); });
    capital.forEach((k, v) -> { requireBank(k); if (v == null || v < 0) throw new IllegalArgumentException("Capital bancaire invalide"); });
    deposits.forEach((bank, accounts) -> { requireBank(bank); if (accounts == null || accounts.size() > 100_000) throw new IllegalArgumentException("Comptes bancaires invalides"); accounts.forEach((actor, v) -> { UUID.fromString(actor); if (v == null || v < 0) throw new IllegalArgumentException("Dépôt invalide"); }); });
    // Keys are at most 200 characters, amounts from 0 to MAX_PRICE, type one of the seven listed
    // names, installer and checkout are UUIDs, and a non-empty bank must exist.
    devices.forEach((k, d) -> { if (k == null || k.length() > 200 || d == null || d.amount() < 0 || d.amount() > MarketState.MAX_PRICE || d.type() == null || !Set.of("bank_teller", "banker_terminal", "bank_vault_door", "cash_drawer", "card_terminal", "bank_deposit_safe", "bank_sign").contains(d.type())) throw new IllegalArgumentException("Appareil bancaire invalide"); UUID.fromString(d.installer()); UUID.fromString(d.checkout()); if (!d.bank().isEmpty()) requireBank(d.bank()); });
  }

}
