/*
 * Ties consumer power devices to supplier contracts kept in the commerce state, decides whether
 * each device may deliver, and bills metered consumption. A per-server cache of open contracts,
 * built from commerce on first need, backs permitted, active and settle. Paths that change
 * contracts drop it so the next read reloads. settle bills automatically through the ledger and
 * sets or clears the device's billing suspension. execute runs the offer, accept, pay and close
 * actions as ledger transactions, and entries builds the page rows that carry those actions. Both
 * look the device up by scope and require the player within six blocks of a consumer device.
 */
package be.dalbevo.copainmods.power;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.commerce.MarketState;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.power.energy.PowerAccounts;

import com.mojang.authlib.GameProfile;

import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Supplier contracts of consumer equipment (hub page powercontract, power.* actions) and their automatic settlement. */
public final class PowerBilling {
    // Open contracts per server, read once from commerce: permitted() runs for every transfer.
    private static final Map<MinecraftServer, Map<String, PowerAccounts.Contract>> OPEN = new IdentityHashMap<>();

    /**
     * Both drop the server's cached contracts, and the next open call rebuilds them.
     */
    public static void clear(MinecraftServer server) { OPEN.remove(server); }
    public static void invalidate(MinecraftServer server) { OPEN.remove(server); }

    // null while commerce is unavailable (integration audit, server not started): the saved commercial flag decides.
    private static Map<String, PowerAccounts.Contract> open(PowerDevice d) {
        // Client-side devices get null and fall back to the saved commercial flag.
        if (!(d.getLevel() instanceof ServerLevel level)) return null;
        MinecraftServer server = level.getServer();
        Map<String, PowerAccounts.Contract> open = OPEN.get(server);
        // The cached snapshot is reused until dropped, so a check per transfer does not walk the
        // commerce state.
        if (open != null) return open;
        try {
            // Any runtime failure while reading commerce counts as unavailable. Nothing is cached
            // in that case, so the next call retries.
            if (!CopainMods.ready(server) || !CommerceService.get(server).available()) return null;
            var contracts = new HashMap<String, PowerAccounts.Contract>();
            CommerceService.get(server).state().power.contracts.forEach((id, c) -> { if (!c.closed()) contracts.put(id, c); });
            // Holds only non-closed contracts, keyed by device id text, in an unmodifiable copy.
            open = Map.copyOf(contracts);
        } catch (RuntimeException unavailable) { return null; }
        OPEN.put(server, open);
        return open;
    }
    private static PowerAccounts.Contract contract(PowerDevice d, Map<String, PowerAccounts.Contract> open) {
        PowerAccounts.Contract c = open.get(d.deviceId().toString());
        // Keeps the device's saved commercial flag in step with the cache, writing only on change,
        // so the flag is right whenever the cache is unavailable.
        if (d.commercial() != (c != null)) d.commercial(c != null);
        return c;
    }

    public static boolean active(PowerDevice d) {
        var open = open(d);
        return open == null ? d.commercial() : contract(d, open) != null;
    }

    // Private use is free; a contract delivers once accepted and while its invoices are paid.
    public static boolean permitted(PowerDevice d) {
        // Non-consumers never bill, and a suspended device is cut first. With no cache, only a
        // non-commercial device delivers. With a cache, no contract means private use, and a
        // pending contract waits for acceptance.
        if (!d.consumer()) return true;
        if (d.billingSuspended()) return false;
        var open = open(d);
        if (open == null) return !d.commercial();
        PowerAccounts.Contract c = contract(d, open);
        return c == null || c.accepted();
    }

    static void settle(PowerDevice d) {
        var open = open(d);
        // Without commerce nothing is billed, and the suspension is left as it is.
        if (open == null) return;
        PowerAccounts.Contract c = contract(d, open);
        // When there is nothing new to bill or no accepted contract, any leftover suspension is
        // lifted and the cache is kept.
        if (c == null || !c.accepted() || d.delivered() == c.cursor()) { if (d.billingSuspended()) d.billingSuspended(false); return; }
        MinecraftServer server = ((ServerLevel) d.getLevel()).getServer();
        // The id and meter are read before the ledger call, so the lambda bills the reading taken
        // here.
        String id = d.deviceId().toString(); long meter = d.delivered();
        try {
            CommerceService.get(server).ledger().automatic((state, balances) ->
                    "Facture électrique réglée : " + state.power.settle(id, meter, balances, state.companyBalances, System.currentTimeMillis()) + " C$.");
            d.billingSuspended(false);
        } catch (IllegalArgumentException unpaid) {
            // An IllegalArgumentException from billing suspends supply until a later settlement or
            // power.pay succeeds. Any other runtime failure also suspends supply and is logged.
            d.billingSuspended(true);
        } catch (RuntimeException failure) {
            d.billingSuspended(true);
            CopainMods.LOGGER.error("Facturation CopainPower impossible pour {}", id, failure);
        }
        // Settlement moves the contract's cursor, so the cached copy is dropped; this also runs
        // after a failed billing.
        OPEN.remove(server);
    }

    public static String execute(ServerPlayer p, UUID operation, String action, List<String> args) {
        // args[0] is always the device scope, and each action then checks the exact count it
        // needs.
        if (args.isEmpty()) throw new IllegalArgumentException("Contexte de borne requis.");
        PowerDevice d = device(p, args.getFirst());
        CommerceService commerce = CommerceService.get(p.server);
        String id = d.deviceId().toString();
        long now = System.currentTimeMillis();
        String result = switch (action) {
            case "power.offer" -> {
                require(args, 4);
                Domain.Company company = supplier(p, d);
                // An offer needs device management rights and the director role in the Energy
                // company that supplies the device's line.
                if (!d.allowed(p) || company == null || !director(p, company))
                    throw new IllegalArgumentException("Gestion de l’équipement et direction de la société Énergie de sa ligne requises.");
                // args[1] is the supplier id shown on the page; a different current supplier means
                // the page is stale.
                if (!company.id().toString().equals(args.get(1))) throw new IllegalArgumentException("Fournisseur de la ligne modifié : rouvre le contrat.");
                ServerPlayer customer = p.server.getPlayerList().getPlayerByName(args.get(2).strip());
                if (customer == null) throw new IllegalArgumentException("Client connecté requis.");
                long price;
                // The price must parse, after stripping, as a whole long.
                try { price = Long.parseLong(args.get(3).strip()); } catch (NumberFormatException ex) { throw new IllegalArgumentException("Tarif entier en C$/kWh requis."); }
                long meter = d.delivered();
                // The ledger key joins action, device, supplier, customer and price. The meter
                // read before the transaction is passed to offer along with the current FE-per-kWh
                // setting.
                String message = commerce.ledger().transact(p, operation, action + ":" + id + ":" + company.id() + ":" + customer.getUUID() + ":" + price, false, (state, balances) -> {
                    state.power.offer(id, company.id().toString(), customer.getStringUUID(), price, PowerConfig.FE_PER_KWH.get(), meter, now);
                    return "Contrat proposé à " + customer.getGameProfile().getName() + " : " + price + " C$/kWh. Le client doit l’accepter depuis ce compteur.";
                });
                // The device's client is set only after the transaction has returned.
                d.client(customer.getUUID());
                yield message;
            }
            case "power.accept" -> {
                require(args, 1);
                String message = commerce.ledger().transact(p, operation, action + ":" + id, false, (state, balances) -> {
                    // The price is read before accept so the message can show it.
                    long price = state.power.require(id).creditsPerKwh();
                    state.power.accept(id, p.getStringUUID());
                    return "Contrat accepté : " + price + " C$/kWh. La consommation est prélevée automatiquement sur ton solde.";
                });
                d.client(p.getUUID());
                yield message;
            }
            case "power.pay" -> {
                require(args, 1);
                long meter = d.delivered();
                String message = commerce.ledger().transact(p, operation, action + ":" + id, false, (state, balances) -> {
                    PowerAccounts.Contract c = state.power.require(id);
                    // Paying a closed or still-pending contract is refused.
                    if (c.closed() || !c.accepted()) throw new IllegalArgumentException("Aucun contrat accepté sur ce compteur.");
                    long cost = state.power.settle(id, meter, balances, state.companyBalances, now);
                    return (cost > 0 ? "Facture réglée : " + cost + " C$." : "Aucun montant dû.") + " Fourniture rétablie.";
                });
                // The suspension is lifted only once the transaction has returned.
                d.billingSuspended(false);
                yield message;
            }
            case "power.close" -> {
                require(args, 1);
                long meter = d.delivered();
                String message = commerce.ledger().transact(p, operation, action + ":" + id, false, (state, balances) -> {
                    PowerAccounts.Contract c = state.power.require(id);
                    if (c.closed()) throw new IllegalArgumentException("Contrat déjà résilié.");
                    // Device managers and directors of the contract's supplier act as supplier;
                    // anyone else must be the contract's customer.
                    boolean supplier = d.allowed(p) || director(p, company(p, c.supplier()));
                    if (!supplier && !c.customer().equals(p.getStringUUID())) throw new IllegalArgumentException("Client ou fournisseur du contrat requis.");
                    String last;
                    try { last = "Dernière facture : " + state.power.settle(id, meter, balances, state.companyBalances, now) + " C$."; }
                    catch (IllegalArgumentException unpaid) {
                        // The supplier may always end the contract; the unpaid consumption is then not billed.
                        if (!supplier) throw unpaid;
                        last = "Consommation impayée abandonnée par le fournisseur.";
                    }
                    // The contract closes in the same transaction, after the last bill or after
                    // the supplier abandons it.
                    state.power.close(id);
                    return "Contrat résilié. " + last;
                });
                d.billingSuspended(false);
                yield message;
            }
            default -> throw new IllegalArgumentException("Action de contrat inconnue.");
        };
        // After any action the cache is dropped, and active rebuilds it and syncs the commercial
        // flag. A refused action throws before this point and leaves the cache as it was.
        OPEN.remove(p.server);
        active(d);
        return result;
    }

    public static List<CommerceNetwork.Entry> entries(ServerPlayer p, String scope) {
        PowerDevice d = device(p, scope);
        String id = d.deviceId().toString();
        PowerLines.Line line = line(p, d);
        Domain.Company company = supplier(p, d);
        var rows = new ArrayList<CommerceNetwork.Entry>();
        // The first row always describes the device, its client, its line and the metered energy.
        rows.add(row("device", d.building() + " · " + d.kind.label, "Client : " + name(p, d.client())
                + "\nLigne : " + (line == null ? "aucune" : line.name()) + "\nConsommation enregistrée : " + energy(d.delivered()), ""));
        CommerceService commerce = CommerceService.get(p.server);
        // While commerce is unavailable, only this notice and the back row follow the device row.
        if (!commerce.available()) {
            rows.add(row("unavailable", "Facturation indisponible", "EvoEconomy audité requis : aucun contrat ne peut être signé ni réglé."
                    + (d.commercial() ? "\nLa sortie reste coupée tant que le contrat ne peut pas être facturé." : ""), ""));
        } else {
            MarketState state = commerce.state();
            PowerAccounts.Contract c = state.power.contracts.get(id);
            // With no open contract there is one row about the line's supplier; the offer row
            // appears only for a manager who directs that company.
            if (c == null || c.closed()) {
                if (company == null) rows.add(row("supplier", "Aucun fournisseur commercial", "Usage privé, sans facturation.\n"
                        + "Pour facturer : Raccordement → ligne → Fournisseur de la ligne (société Énergie).", ""));
                else if (d.allowed(p) && director(p, company)) rows.add(row("offer", "Proposer un contrat · " + company.name(),
                        "Indique le client connecté et le tarif entier en C$/kWh. Le joueur nommé devient le client de ce compteur.",
                        "power.offer", scope, company.id().toString()));
                else rows.add(row("supplier", "Fournisseur : " + company.name(), "Aucun contrat en cours : usage privé, sans facturation.", ""));
                // The price and total paid of a closed contract stay visible.
                if (c != null) rows.add(row("last", "Dernier contrat résilié", "Tarif : " + c.creditsPerKwh() + " C$/kWh\nPayé : " + c.paid() + " C$", ""));
            } else {
                boolean customer = c.customer().equals(p.getStringUUID());
                boolean supplier = d.allowed(p) || director(p, company(p, c.supplier()));
                Domain.Company seller = company(p, c.supplier());
                // Due = (metered FE since the cursor × price + stored fraction) / FE per kWh,
                // computed in BigInteger and capped at Long.MAX_VALUE. For example, 10000 FE past
                // the cursor at 3 C$/kWh, with fraction 500 and 1000 FE/kWh, gives 30500 / 1000 =
                // 30. A meter below the cursor counts as zero.
                long due = BigInteger.valueOf(Math.max(0, d.delivered() - c.cursor())).multiply(BigInteger.valueOf(c.creditsPerKwh()))
                        .add(BigInteger.valueOf(state.power.fraction(id))).divide(BigInteger.valueOf(c.fePerKwh())).min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
                // The status reads pending until acceptance, then suspended or active, and a
                // pending contract shows nothing to pay.
                rows.add(row("contract", "Contrat · " + (!c.accepted() ? "en attente d’acceptation" : d.billingSuspended() ? "suspendu, facture impayée" : "actif"),
                        "Fournisseur : " + (seller == null ? c.supplier() : seller.name()) + "\nClient : " + name(p, UUID.fromString(c.customer()))
                                + "\nTarif : " + c.creditsPerKwh() + " C$/kWh\nÀ régler : " + (c.accepted() ? due : 0) + " C$\nDéjà payé : " + c.paid()
                                + " C$\nProposé le : " + Instant.ofEpochMilli(c.createdAt()), ""));
                if (!c.accepted() && customer) rows.add(row("accept", "Accepter le contrat", "Tarif : " + c.creditsPerKwh() + " C$/kWh"
                        + (seller == null ? "" : " auprès de " + seller.name()) + ".\nLa consommation est prélevée automatiquement sur ton solde EvoEconomy ; une facture impayée suspend la sortie.",
                        "power.accept", scope));
                // The pay row appears when something is due or supply is suspended, even with
                // nothing due.
                if (c.accepted() && (due > 0 || d.billingSuspended())) rows.add(row("pay", "Régler la facture : " + due + " C$",
                        "Prélèvement immédiat sur le solde EvoEconomy du client ; la sortie est rétablie si le paiement passe.", "power.pay", scope));
                // The close row appears for both parties, and its text tells a customer who is not
                // also a supplier that current consumption is billed first.
                if (customer || supplier) rows.add(row("close", "Résilier le contrat", customer && !supplier
                        ? "La consommation en cours est d’abord réglée."
                        : "La consommation en cours est réglée si le client peut payer ; sinon elle est abandonnée.", "power.close", scope));
            }
            // This device's payments in reverse history order, of which at most five are shown.
            var payments = state.power.history.stream().filter(h -> h.device().equals(id)).toList().reversed();
            for (int i = 0; i < Math.min(5, payments.size()); i++) { PowerAccounts.Payment h = payments.get(i);
                rows.add(row("payment" + i, "Règlement : " + h.credits() + " C$", energy(h.energyFe()) + " · " + Instant.ofEpochMilli(h.at()), "")); }
        }
        rows.add(row("back", "Retour au raccordement", "", "line.view", scope));
        return rows;
    }

    private static PowerDevice device(ServerPlayer p, String scope) {
        BlockPos pos;
        try { pos = BlockPos.of(Long.parseLong(scope)); }
        catch (RuntimeException ex) { throw new IllegalArgumentException("Rouvre la borne."); }
        // 36 is six blocks squared. The scope is a BlockPos long, and the block entity must be a
        // PowerDevice the player may view.
        if (p.distanceToSqr(pos.getCenter()) > 36 || !(p.level().getBlockEntity(pos) instanceof PowerDevice d) || !d.canView(p))
            throw new IllegalArgumentException("Borne inaccessible : rapproche-toi à moins de 6 blocs.");
        if (!d.consumer()) throw new IllegalArgumentException("Borne en livraison directe ou compteur intelligent requis.");
        return d;
    }
    private static PowerLines.Line line(ServerPlayer p, PowerDevice d) {
        PowerLines data = PowerLines.get(p.server);
        // The first of the device's lines that the saved line data still knows, or null.
        return d.lines().stream().map(data::find).filter(Objects::nonNull).findFirst().orElse(null);
    }
    // The supplier is the active ENERGY company chosen for the device's line.
    private static Domain.Company supplier(ServerPlayer p, PowerDevice d) {
        PowerLines.Line line = line(p, d);
        Domain.Company company = line == null || line.company() == null ? null : company(p, line.company().toString());
        if (company == null || !company.active()) return null;
        Domain.CompanyProfile profile = CopainMods.service(p.server).snapshot().companyProfiles.get(company.id());
        // Returned only for an active company whose profile emblem is ENERGY; otherwise the device
        // counts as having no supplier.
        return profile != null && profile.emblem() == Domain.CompanyEmblem.ENERGY ? company : null;
    }
    private static Domain.Company company(ServerPlayer p, String id) {
        // A malformed id and an unavailable service both give null.
        try { return CopainMods.service(p.server).snapshot().companies.get(UUID.fromString(id)); }
        catch (RuntimeException unavailable) { return null; }
    }
    private static boolean director(ServerPlayer p, Domain.Company company) {
        return company != null && company.members().get(p.getUUID()) == Domain.Role.DIRECTOR;
    }
    private static String name(ServerPlayer p, UUID id) {
        if (id == null) return "Usage privé";
        ServerPlayer online = p.server.getPlayerList().getPlayer(id);
        if (online != null) return online.getGameProfile().getName();
        // An offline player with no profile cache or no cache entry shows the first 8 characters
        // of their UUID.
        return p.server.getProfileCache() == null ? id.toString().substring(0, 8)
                : p.server.getProfileCache().get(id).map(GameProfile::getName).orElse(id.toString().substring(0, 8));
    }
    /**
     * Converts FE to kWh with three decimals in French format; with 1000 FE per kWh, 1500 FE shows
     * as 1,500 kWh.
     */
    private static String energy(long amount) { return String.format(Locale.FRANCE, "%.3f kWh", amount / (double) PowerConfig.FE_PER_KWH.get()); }
    private static void require(List<String> args, int count) {
        // The count must match exactly, not just reach a minimum.
        if (args.size() != count) throw new IllegalArgumentException("Paramètres de contrat invalides.");
    }
    /**
     * Every row uses the smart meter icon, and the args become the action's arguments.
     */
    private static CommerceNetwork.Entry row(String id, String title, String detail, String action, String... args) {
        return new CommerceNetwork.Entry(id, title, detail, "copainmods:power_smart_meter", action, List.of(args));
    }

    private PowerBilling() {}
}
