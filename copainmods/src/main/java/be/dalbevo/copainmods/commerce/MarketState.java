/*
 * Holds the commerce ledger: offers, mailbox parcels, job progress, company and bank balances,
 * banknotes, /sell counters, and nested estate, nations, power and banking registers. Static
 * helpers check amounts and move credits between caller-supplied balance maps using
 * overflow-checked arithmetic. Instance methods charge fees, empty vaults and enforce rolling
 * caps. validate() fills in absent optional maps, rejects malformed entries and bounds the sizes
 * of the larger collections.
 */
package be.dalbevo.copainmods.commerce;

import be.dalbevo.copainmods.estate.EstateState;
import be.dalbevo.copainmods.nations.NationsMoney;
import be.dalbevo.copainmods.power.energy.PowerAccounts;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class MarketState {
    /**
     * validate() requires owner to parse as a UUID, stock between 1 and 64, a non-null item of at
     * most 100,000 characters, and a price between 1 and MAX_PRICE.
     */
    public record Offer(String id,String owner,String ownerName,String item,int stock,long price,long expires,String counter){}
    /**
     * validate() requires a UUID owner, a count between 1 and 64, and a non-null item of at most
     * 100,000 characters.
     */
    public record Parcel(String id,String owner,String item,int count,String reason){}
    public record Profession(String job,long xp,long earned,long day,long changed){}
    public record Counter(String key,String owner,String name){}
    public record Receipt(String actor,String fingerprint,String result){}
    /**
     * owner acts as a state token: "vault" or "bag" while unredeemed, "packed" or "redeemed" once
     * redeemed. validate() rejects any other string and any mismatch with the redeemed flag.
     */
    public record Note(String owner,long value,boolean redeemed){}

    /**
     * A null estate is replaced with a new EstateState during validate() before its own validation
     * runs.
     */
    public EstateState estate=new EstateState();
    /**
     * catalogueSold may hold at most 100,000 entries, each between 0 and 4096.
     */
    public Map<String,Integer> catalogueSold=new HashMap<>(); public long catalogueWindow=0;
    /**
     * schema must equal 1. Company keys and craftGrants keys must be UUIDs, and each grant set may
     * hold at most 256 UUID strings.
     */
    public int schema=1; public int jobsRevision=0; public NationsMoney nations=new NationsMoney(); public Map<String,Long> companyBalances=new LinkedHashMap<>(); public long registrationFees=0; public PowerAccounts power=new PowerAccounts(); public Map<String,Set<String>> craftGrants=new LinkedHashMap<>();
    public Map<String,Offer> offers=new LinkedHashMap<>(); public Map<String,Parcel> mailbox=new LinkedHashMap<>(); public Map<String,JobProgression.Progress> jobProgress=new HashMap<>();
    public Map<String,Profession> professions=new HashMap<>(); public Map<String,Counter> counters=new LinkedHashMap<>();
    /**
     * adminSold is cleared by resetStock whenever the window index changes.
     */
    public Map<String,Integer> adminSold=new HashMap<>(); public long stockWindow=0;
    /** Day of the current /sell counters; the counters reset when the day changes. */
    public long sellDay=-1; public Map<String,Long> sellPlayers=new HashMap<>(); public Map<String,Long> sellItems=new HashMap<>(); public long sellTotal=0; public static final long MAX_PRICE=1_000_000_000L;
    /**
     * receipts are capped at 100,000 and notes at 250,000, and note keys must be UUIDs.
     */
    public Map<String,Receipt> receipts=new LinkedHashMap<>(); public Map<String,Note> notes=new LinkedHashMap<>();
    /** Bank vault balances, safe owners and bank cards. */
    public Map<String,Long> bankVaults=new LinkedHashMap<>(); public Map<String,String> safeOwners=new LinkedHashMap<>(); public Map<String,String> bankCards=new LinkedHashMap<>(); public BankingState banking=new BankingState();

    /** Charges the registration fee to the actor and opens an empty company account. */
    public void registerCompany(Map<String,Long> balances,String actor,String company,long fee){if(fee<0||fee>MAX_PRICE||companyBalances.containsKey(company))throw new IllegalArgumentException("Immatriculation invalide");if(balances.getOrDefault(actor,0L)<fee)throw new IllegalArgumentException("Immatriculation : "+NumberFormat.getIntegerInstance(Locale.FRANCE).format(fee)+" C$ requis. Solde insuffisant.");long fees=Math.addExact(registrationFees,fee);debit(balances,actor,fee);companyBalances.put(company,0L);registrationFees=fees;}

    /**
     * The range is inclusive at both ends, so 0 and negative amounts are refused.
     */
    public static void positive(long v){if(v<1||v>MAX_PRICE) throw new IllegalArgumentException("Montant entier requis entre 1 et 1000000000.");}
    /**
     * Quantity is limited to a single stack of 1 to 64. With the unit at most 1e9, the product is
     * at most 64e9, which fits in a long. Example: unit 250 and qty 12 give 3000.
     */
    public static long cost(long unit,int qty){positive(unit);if(qty<1||qty>64)throw new IllegalArgumentException("Quantité entre 1 et 64.");return Math.multiplyExact(unit,qty);}
    /**
     * A missing account counts as 0, so debiting an unknown uuid fails unless the amount is 0, in
     * which case a 0 entry is written. The map is written only after the balance check passes, and
     * the new balance is returned.
     */
    public static long debit(Map<String,Long> accounts,String uuid,long amount){if(amount<0)throw new IllegalArgumentException("Montant négatif");long current=accounts.getOrDefault(uuid,0L);if(current<amount)throw new IllegalArgumentException("Solde EvoEconomy insuffisant.");long next=Math.subtractExact(current,amount);accounts.put(uuid,next);return next;}
    /**
     * Creates the entry when it is absent. addExact throws ArithmeticException instead of wrapping
     * past Long.MAX_VALUE, so an overflowing credit leaves the map unchanged.
     */
    public static void credit(Map<String,Long> accounts,String uuid,long amount){if(amount<0)throw new IllegalArgumentException("Montant négatif");accounts.put(uuid,Math.addExact(accounts.getOrDefault(uuid,0L),amount));}
    /** Moves the whole vault reserve into the owner's balance and empties the vault. */
    public long releaseVault(Map<String,Long> accounts,String uuid){long v=bankVaults.getOrDefault(uuid,0L);if(v<=0)throw new IllegalArgumentException("La réserve bancaire est vide.");credit(accounts,uuid,v);bankVaults.put(uuid,0L);return v;}

    /** Reserves gross credits against the per-player, per-item and server daily /sell caps. */
    public void reserveSell(String uuid,String itemType,long gross,long utcDay,SellPricing.Policy policy){if(gross<=0)throw new IllegalArgumentException("Vente sans valeur");
        // A change of day clears all three counters before the reservation. Because sellDay starts
        // at -1, the first call always resets them.
        if(sellDay!=utcDay){sellDay=utcDay;sellPlayers.clear();sellItems.clear();sellTotal=0;}
        // All three sums are computed before any write, so a refused or overflowing sale leaves
        // the counters untouched. Example: a player already at 900 who sells 200 against a player
        // cap of 1000 reaches 1100 and is refused.
        long player=Math.addExact(sellPlayers.getOrDefault(uuid,0L),gross), item=Math.addExact(sellItems.getOrDefault(itemType,0L),gross), total=Math.addExact(sellTotal,gross);
        if(player>policy.playerDailyCap()||item>policy.itemDailyCap()||total>policy.serverDailyCap())throw new IllegalArgumentException("Plafond de rachat quotidien atteint (joueur, produit ou serveur). Réduis la quantité ou reviens demain UTC.");
        // Writing only after every cap holds keeps sellTotal equal to the sum of each map, which
        // validate() checks.
        sellPlayers.put(uuid,player);sellItems.put(itemType,item);sellTotal=total;}
    /**
     * Splits now into windows of 1,200,000 units, so now 3,600,000 gives window 3. Any change of
     * index, forwards or backwards, clears adminSold.
     */
    public void resetStock(long now){long window=now/1_200_000L;if(window!=stockWindow){adminSold.clear();stockWindow=window;}}
    /**
     * Null optional maps are replaced with empty ones, but a missing nations, power or craftGrants
     * register throws. The nested validators run in sequence. UUID.fromString throws
     * IllegalArgumentException on a malformed key, so bad keys fail the same way as the explicit
     * checks.
     */
    public void validate(){if(estate==null)estate=new EstateState();estate.validate();if(catalogueSold==null)catalogueSold=new HashMap<>();if(catalogueSold.size()>100_000||catalogueSold.values().stream().anyMatch(v->v==null||v<0||v>4096))throw new IllegalArgumentException("Stock catalogue invalide");if(nations==null)throw new IllegalArgumentException("Registre financier Nations absent.");nations.validate();if(power==null)throw new IllegalArgumentException("Registre électrique absent");power.validate();if(craftGrants==null)throw new IllegalArgumentException("Autorisations absentes");craftGrants.forEach((k,v)->{UUID.fromString(k);if(v==null||v.size()>256)throw new IllegalArgumentException("Autorisations invalides");v.forEach(UUID::fromString);});if(companyBalances==null||registrationFees<0||companyBalances.size()>100_000)throw new IllegalArgumentException("Comptes professionnels invalides");
        // Company keys must be UUIDs, and no company balance may be null or negative.
        companyBalances.forEach((k,v)->{UUID.fromString(k);if(v==null||v<0)throw new IllegalArgumentException("Solde professionnel négatif");});
        // Job XP must not exceed the threshold of MAX_LEVEL, and quests must lie between 0 and 7.
        // sellPlayers and sellItems must each sum exactly to sellTotal. A vault note must use a
        // listed denomination, so a vault note worth 7 fails. Vault balances are capped at
        // Long.MAX_VALUE/2. The capacity limits are checked last, after every per-entry rule.
        if(schema!=1||offers==null||mailbox==null||professions==null||counters==null||adminSold==null||receipts==null)throw new IllegalArgumentException("État commerce invalide");if(jobProgress==null)jobProgress=new HashMap<>();jobProgress.forEach((k,v)->{if(v==null||v.xp()<0||v.xp()>JobProgression.threshold(JobProgression.MAX_LEVEL)||v.actions()<0||v.quests()<0||v.quests()>7)throw new IllegalArgumentException("Progression métier invalide");});if(notes==null)notes=new LinkedHashMap<>();if(bankVaults==null)bankVaults=new LinkedHashMap<>();if(safeOwners==null)safeOwners=new LinkedHashMap<>();if(bankCards==null)bankCards=new LinkedHashMap<>();if(banking==null)banking=new BankingState();banking.validate();if(sellPlayers==null)sellPlayers=new HashMap<>();if(sellItems==null)sellItems=new HashMap<>();if(sellTotal<0||sellPlayers.values().stream().anyMatch(v->v==null||v<0)||sellItems.values().stream().anyMatch(v->v==null||v<0))throw new IllegalArgumentException("Registre /sell invalide");if(sellPlayers.size()>100_000||sellItems.size()>100_000||sellPlayers.values().stream().reduce(0L,Math::addExact)!=sellTotal||sellItems.values().stream().reduce(0L,Math::addExact)!=sellTotal)throw new IllegalArgumentException("Totaux /sell incohérents");if(bankCards.size()>100_000)throw new IllegalArgumentException("Registre de cartes plein.");bankCards.forEach((k,v)->{UUID.fromString(k);UUID.fromString(v);});offers.values().forEach(o->{UUID.fromString(o.owner());if(o.stock()<1||o.stock()>64||o.item()==null||o.item().length()>100_000)throw new IllegalArgumentException("Stock invalide");positive(o.price());});mailbox.values().forEach(p->{UUID.fromString(p.owner());if(p.count()<1||p.count()>64||p.item()==null||p.item().length()>100_000)throw new IllegalArgumentException("Livraison invalide");});notes.forEach((k,n)->{UUID.fromString(k);if(n==null||n.owner()==null||n.redeemed()!=(n.owner().equals("redeemed")||n.owner().equals("packed"))||!(n.owner().equals("vault")||n.owner().equals("bag")||n.owner().equals("packed")||n.owner().equals("redeemed")))throw new IllegalArgumentException("Billet invalide");if(n.value()<1||n.value()>16_000_000||(n.owner().equals("vault")&&!List.of(5L,10L,20L,50L,100L,200L,500L,1000L,5000L,10000L,25000L,50000L,100000L,500000L,1000000L).contains(n.value())))throw new IllegalArgumentException("Valeur de billet invalide");});bankVaults.forEach((k,v)->{UUID.fromString(k);if(v==null||v<0||v>Long.MAX_VALUE/2)throw new IllegalArgumentException("Solde de coffre bancaire invalide");});safeOwners.forEach((k,v)->{if(k==null||k.length()>200)throw new IllegalArgumentException("Référence de coffre invalide");UUID.fromString(v);});if(offers.size()>5_000||mailbox.size()>20_000||receipts.size()>100_000||notes.size()>250_000)throw new IllegalArgumentException("Capacité du marché atteinte; maintenance requise.");}
}
