/*
 * Builds the rows of a power-line management menu and carries out the actions those rows name.
 * Both entry points read a scope string whose first field is either a packed block position or
 * "network". For a position they first resolve the nearby PowerDevice through device(), which
 * checks distance, access and role. entries() passes every loaded device of the owner to the
 * shared PowerLines data, then picks one view from the scope's line and section fields. It returns
 * CommerceNetwork.Entry rows whose action ids and arguments match what execute() expects.
 * execute() checks permissions again, changes the device or the stored line, and notifies
 * PowerChunks and PowerGrid for line changes.
 */
package be.dalbevo.copainmods.power;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.commerce.MarketState;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.power.energy.PowerAccounts;
import be.dalbevo.copainmods.power.energy.PowerUnits;

import com.mojang.authlib.GameProfile;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PowerLineMenu {
    /**
     * Display labels for the building profile keys. Map.of has no defined iteration order, so the
     * profile list in entries() walks a fixed key list instead of this map's keys.
     */
    private static final Map<String, String> PROFILES = Map.of(
            "PARTICULIER", "Maison / particulier",
            "COMMERCE", "Commerce",
            "PROFESSIONNEL", "Entreprise / atelier",
            "INDUSTRIEL", "Industrie",
            "SERVICE_PUBLIC", "Service public"
    );

    // Scope format: base|lineId|section, where base is a packed block position or "network".
    private static String[] parts(String scope) { return scope.split("\\|", -1); }
    /**
     * Resolves the scope's first field as a packed BlockPos. Any parse or index failure becomes an
     * IllegalArgumentException carrying a user message. Callers can rely on a non-null device that
     * the player may view and that has one of the four accepted roles.
     */
    private static PowerDevice device(ServerPlayer p, String scope) {
        BlockPos pos;
        try { pos = BlockPos.of(Long.parseLong(parts(scope)[0])); }
        catch (RuntimeException ex) { throw new IllegalArgumentException("Rouvre l’équipement électrique."); }
        // 36 is 6 squared, measured to the block centre. A player 5 blocks away gives 25 and
        // passes; one 7 blocks away gives 49 and is refused. The pattern binding also rejects a
        // missing or non-power block entity.
        if (p.distanceToSqr(pos.getCenter()) > 36 || !(p.level().getBlockEntity(pos) instanceof PowerDevice d) || !d.canView(p))
            throw new IllegalArgumentException("Équipement inaccessible : rapproche-toi à moins de 6 blocs.");
        if (!Set.of(PowerKind.Role.INJECTION, PowerKind.Role.TERMINAL, PowerKind.Role.METER, PowerKind.Role.SMART_METER).contains(d.kind.role))
            throw new IllegalArgumentException("Injection, borne ou compteur requis.");
        return d;
    }
    /**
     * Every row uses the same icon id. Informational rows pass "" as the action. List.of rejects
     * null elements, so every argument passed here must be non-null; tab() never returns null.
     */
    private static CommerceNetwork.Entry row(String id, String title, String detail, String action, String... args) {
        return new CommerceNetwork.Entry(id, title, detail, "copainmods:power_smart_meter", action, List.of(args));
    }
    /**
     * Divides FE by the configured FE per kWh and prints three decimals with a comma separator.
     * With 1000 FE per kWh, 2500 FE prints as "2,500 kWh".
     */
    private static String energy(long amount) { return String.format(Locale.FRANCE, "%.3f kWh", amount / (double) PowerConfig.FE_PER_KWH.get()); }
    /**
     * Converts a per-interval FE budget to kW through PowerUnits. stripTrailingZeros plus
     * toPlainString prints "12" rather than "12.000" or "1.2E+1".
     */
    private static String limit(int budget) { return PowerUnits.kw(budget, PowerConfig.FE_PER_KWH.get(), PowerConfig.INTERVAL.get()).stripTrailingZeros().toPlainString() + " kW"; }
    /**
     * Parses typed kW text into an FE budget capped at maximum. execute() uses it for
     * line.subscription, capped at the device kind's rate, and for line.rate, capped at 512 000.
     */
    private static int limit(String value, int maximum) { return PowerUnits.budget(value, PowerConfig.FE_PER_KWH.get(), PowerConfig.INTERVAL.get(), maximum); }
    // 72 000 ticks per hour turns a per-tick FE rate into kWh per hour.
    private static String power(long rate) { return String.format(Locale.FRANCE, "%.2f kW", rate * 72_000.0 / PowerConfig.FE_PER_KWH.get()); }
    /**
     * Resolves a name in order: a null id gives the private-use label, then an online player's
     * name, then the profile cache. If the cache has no entry, the result is the first 8
     * characters of the UUID plus "(hors ligne)". If there is no cache at all, it is the bare
     * 8-character prefix, for example "123e4567".
     */
    private static String playerName(ServerPlayer p, UUID id) {
        if (id == null) return "Usage privé";
        ServerPlayer online = p.server.getPlayerList().getPlayer(id);
        if (online != null) return online.getGameProfile().getName();
        return p.server.getProfileCache() == null ? id.toString().substring(0, 8) : p.server.getProfileCache().get(id)
                .map(GameProfile::getName).orElse(id.toString().substring(0, 8) + " (hors ligne)");
    }
    /**
     * Shows the company name only when the line names a company, the company service is ready, and
     * that company is still in the snapshot. Otherwise it falls back to the line owner's player
     * name.
     */
    private static String supplier(ServerPlayer p, PowerLines.Line line) {
        if (line.company() != null && CopainMods.ready(p.server)) {
            Domain.Company company = CopainMods.service(p.server).snapshot().companies.get(line.company());
            if (company != null) return company.name();
        }
        return playerName(p, line.owner());
    }
    /**
     * Builds a three-field scope. tab("network", null, "devices") gives "network||devices".
     * tab(base, id, "") gives "base|id|", which entries() treats as the line's main view.
     */
    private static String tab(String base, UUID line, String tab) {
        return base + "|" + (line == null ? "" : line) + "|" + tab;
    }
    /**
     * Views are tested in a fixed order: device connection screen, building profiles,
     * line-specific views, network sub-sections, then network home or device settings. The last
     * two also get the create row and line list at the end. Moving a test changes which view a
     * scope reaches; "123||meters" must reach the connection screen before the line branch.
     */
    public static List<CommerceNetwork.Entry> entries(ServerPlayer p, String scope) {
        // parts() splits with limit -1, so empty fields are kept. "123||settings" yields three
        // pieces, while "network" yields one, which is why later code checks pieces.length.
        String[] pieces = parts(scope);
        // In network mode no device is resolved. The viewer is both owner and manager, so every
        // later use of d must first check global or d == null.
        boolean global = pieces[0].equals("network");
        PowerDevice d = global ? null : device(p, scope);
        boolean manage = global || d.allowed(p);
        UUID owner = global ? p.getUUID() : d.owner();
        PowerLines data = PowerLines.get(p.server);
        // Runs before any row is built, so endpoint listings below read data after every loaded
        // device of this owner has been passed to remember().
        for (PowerDevice live : PowerGrid.devices(p.server)) if (owner.equals(live.owner())) data.remember(live);
        var rows = new ArrayList<CommerceNetwork.Entry>();
        String base = pieces[0];
        String section = pieces.length > 2 ? pieces[2] : "";
        // Connection screen: a device scope with no line id and a section that is blank or
        // "meters". "123" and "123||meters" land here; "123||settings" does not.
        if (!global && (section.isBlank() || section.equals("meters")) && (pieces.length < 2 || pieces[1].isBlank())) {
            rows.add(row("overview", d.kind.role == PowerKind.Role.METER
                    ? "Compteur de transit · pas de sortie machine" : d.building(),
                    PowerConnectionStatus.detail(p.serverLevel(), d), ""));
            // The meters sub-view exists only for distribution devices. It returns early so the
            // line choice list below is not appended.
            if (section.equals("meters") && d.distribution()) {
                var meters = PowerGrid.localMeters(p.serverLevel(), d);
                for (PowerDevice meter : meters) rows.add(row(meter.deviceId().toString(), meter.building(),
                        "Compteur intelligent · " + meter.getBlockPos().toShortString() + "\n"
                                + PowerConnectionStatus.detail(p.serverLevel(), meter), ""));
                if (meters.isEmpty()) rows.add(row("empty", "Aucun compteur intelligent relié",
                        "Le Compteur numérique ne remplace pas le Compteur intelligent de bâtiment.\nBorne → câble CopainPower → compteur intelligent → Mekanism.", ""));
                rows.add(row("back", "Retour au raccordement", "", "line.view", base));
                return rows;
            }
            for (PowerLines.Line line : data.owned(owner)) {
                // Without manage rights only lines this device is already attached to are listed.
                // Managers see every line of the owner.
                if (!manage && !d.lines().contains(line.id())) continue;
                boolean attached = d.lines().contains(line.id());
                PowerDistribution.Stats stats = PowerDistribution.stats(p.server, line);
                // Unattached lines carry line.attach with the bare base and the line id, matching
                // the two arguments execute() reads for attach. Attached lines instead open the
                // line view through tab().
                String[] actionArgs = !attached && manage ? new String[]{base, line.id().toString()}
                        : new String[]{tab(base, line.id(), "")};
                rows.add(row(line.id().toString(), (attached ? "✓ Ligne choisie : " : "Raccorder : ") + line.name(),
                        stats.status() + "\n"
                                + (attached ? "Ouvrir les réglages de cette ligne." : "Choisir cette ligne pour cet équipement.")
                                + "\n" + (d.kind.role == PowerKind.Role.METER
                                ? "Ce bloc contrôlera le transit collectif ; il ne fournit pas de sortie FE."
                                : d.kind.role == PowerKind.Role.SMART_METER
                                ? "Relie aussi ce compteur à la borne avec des câbles CopainPower." : ""),
                        !attached && manage ? "line.attach" : "line.view", actionArgs));
            }
            // Checks the owner's lines, not the filtered rows, so a non-manager whose device has
            // no line sees an empty list without this hint.
            if (data.owned(owner).isEmpty()) rows.add(row("none", "Aucune ligne disponible",
                    "Crée une ligne depuis ta station d’injection, puis reviens ici.", ""));
            // The row carries only the base scope. execute() requires exactly two arguments for
            // line.create and uses the second as the line name.
            if (manage && d.kind.role == PowerKind.Role.INJECTION) rows.add(row("create", "Créer une ligne",
                    "Donne un nom à ta ligne. La station sera raccordée automatiquement.", "line.create", base));
            rows.add(row("settings", "Réglages de l’équipement",
                    "Puissance, marche/arrêt, bâtiment et options avancées.", "line.view", tab(base, null, "settings")));
            return rows;
        }
        // Profiles need a smart meter, so network mode, where d is null, throws here. Each row's
        // arguments are scope and key, matching the two arguments line.profile expects.
        // Non-managers get rows with no action.
        if (section.equals("profiles")) {
            if (d == null || d.kind.role != PowerKind.Role.SMART_METER)
                throw new IllegalArgumentException("Compteur de bâtiment requis.");
            for (String key : List.of("PARTICULIER", "COMMERCE", "PROFESSIONNEL", "INDUSTRIEL", "SERVICE_PUBLIC"))
                rows.add(row(key, PROFILES.get(key), "Profil RP du bâtiment ; le tarif signé du contrat reste explicite et indépendant.",
                        manage ? "line.profile" : "", scope, key));
            rows.add(row("back", "Retour au bâtiment", "", "line.view", base)); return rows;
        }
        // Any non-blank second field is a line id. A malformed UUID is reported as an invalid line
        // rather than as a raw parse error.
        if (pieces.length > 1 && !pieces[1].isBlank()) {
            UUID id; try { id = UUID.fromString(pieces[1]); } catch (RuntimeException ex) { throw new IllegalArgumentException("Ligne invalide."); }
            PowerLines.Line line = data.find(id);
            // A line deleted since the menu was built yields one row back to the base instead of
            // an exception.
            if (line == null) {
                rows.add(row("missing", "Ligne supprimée", "Les raccordements restants sont isolés.", "line.view", base)); return rows;
            }
            // && binds tighter than ||, so the rule reads: the line must belong to the owner, and
            // a non-manager also needs a device attached to it. Network mode always manages, so
            // only ownership applies there.
            if (!owner.equals(line.owner()) || !manage && (d == null || !d.lines().contains(id)))
                throw new IllegalArgumentException("Ligne du fournisseur requise.");
            // The back row is added first, so rows.size() == 1 afterwards means no company
            // qualified. That covers a non-manager, a service not ready, or no active Énergie
            // company directed by the viewer.
            if (section.equals("supplier")) {
                rows.add(row("back", "Retour à " + line.name(), "", "line.view", tab(base, id, "")));
                if (manage && CopainMods.ready(p.server)) for (Domain.Company company : CopainMods.service(p.server).snapshot().companies.values()) {
                    if (company.active() && company.members().get(p.getUUID()) == Domain.Role.DIRECTOR
                            && CopainMods.service(p.server).snapshot().companyProfiles.get(company.id()).emblem() == Domain.CompanyEmblem.ENERGY)
                        rows.add(row(company.id().toString(), company.name(),
                                "Associer la ligne à cette société Énergie. Le contrat de chaque bâtiment sera signé et réglé séparément.",
                                "line.company", scope, id.toString(), company.id().toString()));
                }
                if (rows.size() == 1) rows.add(row("none", "Société Énergie requise",
                        "Crée une société Énergie ou utilise son compte dirigeant pour proposer une fourniture commerciale.", ""));
                return rows;
            }
            // Every section other than supplier, devices and meters, including blank, shows the
            // line summary and its controls.
            if (!section.equals("devices") && !section.equals("meters")) {
                PowerDistribution.Stats stats = PowerDistribution.stats(p.server, line);
                rows.add(row("summary", line.name() + " · " + stats.status(),
                        "Usage : " + (line.usage().isBlank() ? "Non précisé" : line.usage())
                                + "\nFournisseur : " + supplier(p, line)
                                + "\nCharge actuelle : " + power(stats.rate())
                                + "\nCapacité max : " + limit(line.rate())
                                + "\nÉnergie mobilisable : " + energy(stats.available())
                                + "\nBornes : " + stats.distributors() + " · Compteurs : " + stats.meters()
                                + "\nLes relevés hors ligne sont conservés mais ne participent pas au transfert.", ""));
                // One row toggles attach and detach for the current device. Both carry scope and
                // line id, the two arguments execute() requires for these actions.
                if (manage && d != null) rows.add(row("attach", d.lines().contains(id) ? "Retirer de la ligne" : "Lier à cette ligne",
                        d.kind.role == PowerKind.Role.SMART_METER
                                ? "Le compteur doit aussi être relié par câble à une borne de cette ligne."
                                : "Le budget réel des équipements reste partagé.", d.lines().contains(id) ? "line.detach" : "line.attach", scope, id.toString()));
                if (manage) rows.add(row("supplier", "Fournisseur de la ligne", "Choisir la société Énergie pour les contrats des bâtiments.", "line.view", tab(base, id, "supplier")));
                rows.add(row("devices", "Voir les bornes liées", "Stations et équipements raccordés, y compris les derniers relevés hors ligne.", "line.view", tab(base, id, "devices")));
                rows.add(row("meters", "Voir les compteurs connectés", "Un compteur intelligent par bâtiment, avec son client et sa position.", "line.view", tab(base, id, "meters")));
                if (manage) {
                    rows.add(row("state", line.enabled() ? "Couper la ligne" : "Réactiver la ligne",
                            "Commande collective sans supprimer les contrats ni les index.", "line.state", scope, id.toString(), Boolean.toString(!line.enabled())));
                    // The shown maximum uses the same 512 000 FE budget cap that execute() applies
                    // to line.rate. The row itself carries two arguments; execute() expects a
                    // third, the typed value.
                    rows.add(row("rate", "Capacité max", "Puissance en kW ; maximum " + limit(512_000) + ". Le réseau applique le pas énergétique disponible.", "line.rate", scope, id.toString()));
                    rows.add(row("rename", "Renommer la ligne", "Nom RP jusqu’à 48 caractères, espaces et accents acceptés.", "line.rename", scope, id.toString()));
                    rows.add(row("usage", "Définir son usage", "Quartier résidentiel, marché, zone industrielle… 80 caractères maximum.", "line.usage", scope, id.toString()));
                    // Offered only while a transit meter controls the line. line.unmeter clears
                    // that control without detaching the meter device.
                    if (line.meter() != null) rows.add(row("unmeter", "Retirer le contrôle collectif",
                            "Le compteur de transit ne commande plus cette ligne ; les compteurs des bâtiments restent actifs.", "line.unmeter", scope, id.toString()));
                    rows.add(row("delete", "Supprimer la ligne", "Les anciens raccordements resteront isolés ; les contrats ne sont pas résiliés.", "line.delete", scope, id.toString()));
                }
                rows.add(row("back", "Toutes les lignes", "", "line.view", base)); return rows;
            }
            // Shared by the devices and meters sections. Both read stored endpoints, so unloaded
            // equipment still appears. The loaded set covers every loaded device regardless of
            // owner and only labels load state.
            rows.add(row("back", "Retour à " + line.name(), "", "line.view", tab(base, id, "")));
            var loaded = new HashSet<UUID>();
            for (PowerDevice live : PowerGrid.devices(p.server)) loaded.add(live.deviceId());
            for (PowerLines.Endpoint endpoint : data.endpoints()) {
                // The kind test compared with the section test splits the list. "meters" shows
                // only smart-meter endpoints, and "devices" shows every other kind attached to the
                // line.
                if (endpoint.owner().equals(owner) && endpoint.lines().contains(id)
                        && endpoint.kind().equals("SMART_METER") == section.equals("meters")) {
                    var pos = BlockPos.of(endpoint.pos());
                    // A loaded endpoint reads Chargé or Arrêté from its stored enabled flag. An
                    // unloaded one is always labelled as outside loaded chunks, whatever its flag
                    // says.
                    String state = loaded.contains(endpoint.id()) ? (endpoint.enabled() ? "Chargé" : "Arrêté") : "Hors chunk chargé";
                    rows.add(row(endpoint.id().toString(), endpoint.name(), state + " · " + endpoint.dimension() + " · "
                            + pos.toShortString() + "\nClient : " + playerName(p, endpoint.client())
                            + "\nConsommation enregistrée : " + energy(endpoint.delivered())
                            + "\nDernier relevé : " + Instant.ofEpochMilli(endpoint.seen()), ""));
                }
            }
            return rows;
        }
        // Network sub-sections: the back row comes first and is used by the emptiness check below.
        // market stays null when the commerce service is unavailable, which hides all contract
        // data.
        if (global && !section.isBlank()) {
            rows.add(row("back", "Retour au réseau fournisseur", "", "line.view", "network"));
            var loaded = new HashMap<UUID, PowerDevice>();
            for (PowerDevice live : PowerGrid.devices(p.server)) if (owner.equals(live.owner())) loaded.put(live.deviceId(), live);
            MarketState market = CommerceService.get(p.server).available() ? CommerceService.get(p.server).state() : null;
            // Alerts list every owned line whose status text is not exactly "Active", plus loaded
            // smart meters needing attention. For a meter, the message reports suspended billing
            // first, then manual suspension, then lack of supply.
            if (section.equals("alerts")) {
                for (PowerLines.Line line : data.owned(owner)) {
                    String status = PowerDistribution.stats(p.server, line).status();
                    if (!status.equals("Active")) rows.add(row(line.id().toString(), line.name() + " · " + status,
                            "Vérifie l’activation, la réserve et le chargement des équipements.", "line.view", tab("network", line.id(), "")));
                }
                for (PowerDevice live : loaded.values()) if (live.kind.role == PowerKind.Role.SMART_METER
                        && (!live.enabled() || live.billingSuspended() || !PowerGrid.supplied((ServerLevel) live.getLevel(), live)))
                    rows.add(row(live.deviceId().toString(), live.building(),
                            live.billingSuspended() ? "Paiement suspendu : consulte la facture au compteur." : !live.enabled() ? "Compteur suspendu manuellement." : "Bâtiment non alimenté : vérifie la ligne et son câblage local.", ""));
            } else for (PowerLines.Endpoint e : data.endpoints()) if (e.owner().equals(owner)) {
                // An endpoint counts as a client when it is a smart meter or has a client set.
                // "clients" skips non-clients, "devices" skips smart meters, and any other
                // unhandled section name lists every owned endpoint.
                boolean client = e.kind().equals("SMART_METER") || e.client() != null;
                if (section.equals("clients") && !client || section.equals("devices") && e.kind().equals("SMART_METER")) continue;
                var contract = market == null ? null : market.power.contracts.get(e.id().toString());
                // Billing keeps only endpoints with an open contract. With market null, contract
                // is always null, so billing lists nothing but the back and empty rows.
                if (section.equals("billing") && (contract == null || contract.closed())) continue;
                var pos = BlockPos.of(e.pos());
                String detail = (loaded.containsKey(e.id()) ? "Chargé" : "Hors chunk chargé")
                        + " · " + e.dimension() + " · " + pos.toShortString() + "\nClient : " + playerName(p, e.client())
                        + "\nProfil : " + PROFILES.getOrDefault(e.profile(), e.profile())
                        + "\nConsommation enregistrée : " + energy(e.delivered());
                if (contract != null && !contract.closed()) {
                    // Only energy delivered since the contract cursor is due; a cursor ahead of
                    // the index counts as zero. BigInteger keeps delta times tariff from
                    // overflowing a long. The stored fraction is added before the integer
                    // division. Example: delta 1500 FE, 3 C$/kWh, fraction 200, 1000 FE per kWh
                    // gives (4500 + 200) / 1000 = 4 C$.
                    long delta = Math.max(0, e.delivered() - contract.cursor());
                    BigInteger due = BigInteger.valueOf(delta).multiply(BigInteger.valueOf(contract.creditsPerKwh()))
                            .add(BigInteger.valueOf(market.power.fraction(e.id().toString())))
                            .divide(BigInteger.valueOf(contract.fePerKwh()));
                    detail += "\nTarif : " + contract.creditsPerKwh() + " C$/kWh\nÀ régler : " + due + " C$\nDéjà payé : " + contract.paid() + " C$";
                }
                rows.add(row(e.id().toString(), e.name(), detail, ""));
            }
            // Size 1 means only the back row was added.
            if (rows.size() == 1) rows.add(row("empty", section.equals("alerts") ? "Aucune alerte enregistrée" : "Aucune entrée enregistrée",
                    "Les appareils apparaissent après leur chargement et leur attribution.", ""));
            return rows;
        }
        if (global) {
            // The chunk-loading warning comes first so it leads the network home screen.
            if (PowerChunks.limited(p.server, owner)) rows.add(row("loading-limit", "Limite de chargement atteinte",
                    "Certaines installations ne sont pas maintenues chargées. Contacte l’administration pour vérifier les limites du serveur.", ""));
            rows.add(row("devices", "Bornes et stations", "Équipements enregistrés et dernières positions.", "line.view", tab("network", null, "devices")));
            rows.add(row("clients", "Clients et bâtiments", "Compteurs, profils et consommations individuelles.", "line.view", tab("network", null, "clients")));
            rows.add(row("alerts", "Alertes réseau", "Lignes coupées, saturées, équipements absents et compteurs suspendus.", "line.view", tab("network", null, "alerts")));
            rows.add(row("billing", "Facturation", "Tarifs, soldes dus et paiements enregistrés par contrat.", "line.view", tab("network", null, "billing")));
            var live = PowerGrid.devices(p.server).stream().filter(n -> owner.equals(n.owner())).toList();
            var known = data.endpoints().stream().filter(e -> owner.equals(e.owner())).toList();
            // Both sums cover only this owner's loaded devices. Production uses injection input
            // rates, and consumption uses consumer output rates, each formatted by power().
            long production = live.stream().filter(n -> n.kind.role == PowerKind.Role.INJECTION).mapToLong(PowerDevice::inputRate).sum();
            long consumption = live.stream().filter(PowerDevice::consumer).mapToLong(PowerDevice::outputRate).sum();
            rows.add(row("overview", "Vue fournisseur · " + data.owned(owner).size() + " lignes",
                    "Injection actuelle : " + power(production)
                            + "\nConsommation : " + power(consumption)
                            + "\nBornes actives : " + live.stream().filter(n -> n.distribution() && n.enabled()).count()
                            + "\nCompteurs actifs : " + live.stream().filter(n -> n.kind.role == PowerKind.Role.SMART_METER && n.enabled()).count()
                            + "\nClients enregistrés : " + known.stream().map(PowerLines.Endpoint::client).filter(Objects::nonNull).distinct().count()
                            + "\nLes équipements déchargés restent enregistrés mais ne consomment pas.", ""));
            // Revenue rows need both the company service and the commerce state; without either,
            // the home screen simply omits them.
            if (CopainMods.ready(p.server) && CommerceService.get(p.server).available()) {
                MarketState state = CommerceService.get(p.server).state();
                // today is the UTC epoch-day number, 86 400 000 ms per day. month is the epoch day
                // of the first of the current UTC month, so on the 15th it equals today minus 14.
                // The 7-day range starts six days before today.
                long today = System.currentTimeMillis() / 86_400_000L;
                LocalDate date = LocalDate.now(ZoneOffset.UTC);
                long month = date.withDayOfMonth(1).toEpochDay();
                for (Domain.Company company : CopainMods.service(p.server).snapshot().companies.values()) if (company.members().get(p.getUUID()) == Domain.Role.DIRECTOR
                        && CopainMods.service(p.server).snapshot().companyProfiles.get(company.id()).emblem() == Domain.CompanyEmblem.ENERGY) {
                    String id = company.id().toString();
                    rows.add(row(id, "Revenus · " + company.name(),
                            "Aujourd’hui UTC : " + state.power.revenue(id, today, today)
                                    + " C$\n7 jours UTC : " + state.power.revenue(id, today - 6, today)
                                    + " C$\nMois UTC : " + state.power.revenue(id, month, today)
                                    + " C$\nTrésorerie professionnelle : " + state.companyBalances.getOrDefault(id, 0L)
                                    + " C$\nRevenus encaissés ; les coûts de production ne sont pas estimés.", ""));
                }
            }
        } else {
            // The device settings screen serves "settings" and any other section not handled
            // earlier. Only "settings" gets a back row to the connection screen.
            if (section.equals("settings")) rows.add(row("back", "Retour au raccordement", "", "line.view", base));
            String state = PowerGrid.supplied(p.serverLevel(), d) ? "Alimenté" : "Hors alimentation";
            rows.add(row("overview", d.building() + " · " + state, "Client : " + playerName(p, d.client())
                    + "\nProfil : " + PROFILES.getOrDefault(d.profile(), d.profile())
                    + "\nConsommation du jour : " + energy(d.dailyDelivered())
                    + "\nMois : " + energy(d.monthlyDelivered())
                    + "\nRaccordements : " + d.lines().size(), ""));
            if (manage) {
                rows.add(row("state", d.enabled() ? "Suspendre cet équipement" : "Réactiver cet équipement",
                        "Commande locale ; les consommations déjà livrées restent dues.", "line.deviceState", scope, Boolean.toString(!d.enabled())));
                // Shown only for consumers and distribution devices. The stated maximum is the
                // device kind's rate, the same cap execute() uses for line.subscription.
                if (d.consumer() || d.distribution()) rows.add(row("subscription", "Puissance souscrite : " + limit(d.subscription()),
                        "Limite de réception du réseau en kW ; maximum " + limit(d.kind.rate) + ".", "line.subscription", scope));
                if (d.kind.role == PowerKind.Role.SMART_METER) {
                    rows.add(row("building", "Nommer le bâtiment", "Exemple : Résidence A, Commerce B. 64 caractères.", "line.building", scope));
                    rows.add(row("profile", "Profil du bâtiment", "Particulier, commerce, professionnel, industriel ou service public.", "line.view", tab(base, null, "profiles")));
                }
                // Only terminals switch mode. The row passes the negated current flag, so choosing
                // it always requests the opposite mode.
                if (d.kind.role == PowerKind.Role.TERMINAL) rows.add(row("mode", d.distribution()
                        ? "Mode actuel : distribution locale"
                        : "Mode actuel : livraison directe historique",
                        "Distribution : la borne envoie uniquement vers les compteurs intelligents câblés. La conversion exige l’absence de contrat direct actif.", "line.mode", scope, Boolean.toString(!d.distribution())));
                rows.add(row("network", "Gestion globale du réseau", "Lignes, bornes, compteurs, clients et revenus.", "line.view", "network"));
            }
            if (d.consumer()) rows.add(row("contract", "Contrat, tarif et facturation",
                    "Fournisseur, signature, facture en cours et historique des règlements réels.", "line.contract", base));
            if (section.equals("meters") && d.distribution()) {
                rows.add(row("local", "Compteurs du câblage local", PowerGrid.localMeters(p.serverLevel(), d).size()
                        + " compteur(s) chargé(s) sur cette ligne et relié(s) par le circuit physique.", ""));
                for (PowerDevice meter : PowerGrid.localMeters(p.serverLevel(), d))
                    rows.add(row(meter.deviceId().toString(), meter.building(), "Client : " + playerName(p, meter.client())
                            + " · " + meter.getBlockPos().toShortString(), ""));
            }
            // A device can still list line ids that no longer exist. Each gets its own row id, and
            // execute() accepts line.detach for a missing line so it can be removed.
            for (UUID id : d.lines()) if (data.find(id) == null)
                rows.add(row("stale" + id, "Ancienne ligne supprimée", "Retirer ce raccordement pour reconfigurer cet équipement.", manage ? "line.detach" : "", scope, id.toString()));
        }
        // Appended after both the network home and the device settings screen, but only for
        // managers in network mode or at an injection device.
        if (manage && (global || d.kind.role == PowerKind.Role.INJECTION))
            rows.add(row("create", "Créer une ligne", "Nom RP jusqu’à 48 caractères ; 64 lignes par fournisseur.", "line.create", scope));
        for (PowerLines.Line line : data.owned(owner)) {
            // The same visibility rule as the connection screen: non-managers see only lines their
            // device is attached to, and in network mode everyone manages.
            if (!manage && (d == null || !d.lines().contains(line.id()))) continue;
            PowerDistribution.Stats stats = PowerDistribution.stats(p.server, line);
            rows.add(row(line.id().toString(), line.name() + (d != null && d.lines().contains(line.id()) ? " · relié" : ""),
                    stats.status() + " · " + power(stats.rate()) + "\n" + stats.distributors()
                            + " borne(s) · " + stats.meters() + " compteur(s)",
                    "line.view", tab(base, line.id(), "")));
        }
        return rows;
    }
    /**
     * args[0] is always the scope produced by entries(). The action decides how many further
     * arguments there must be. Every change goes to the device or to the shared PowerLines data.
     * Failures are IllegalArgumentExceptions whose message is meant for the player.
     */
    public static String execute(ServerPlayer p, UUID operation, String action, List<String> args) {
        if (args.isEmpty()) throw new IllegalArgumentException("Contexte réseau requis.");
        String scope = args.getFirst();
        boolean global = parts(scope)[0].equals("network");
        PowerDevice d = global ? null : device(p, scope);
        UUID owner = global ? p.getUUID() : d.owner();
        // Unlike entries(), every action needs manage rights on the device. A device with no owner
        // is refused too, since line ownership is compared against it.
        if ((d != null && !d.allowed(p)) || owner == null) throw new IllegalArgumentException("Gestion du fournisseur requise.");
        PowerLines data = PowerLines.get(p.server);
        if (action.equals("line.create")) {
            require(args, 2);
            if (d != null && d.kind.role != PowerKind.Role.INJECTION)
                throw new IllegalArgumentException("Crée la ligne depuis une injection ou la gestion globale.");
            // At most 8 lines per injection device. The cap is skipped when the device already
            // lists this operation id, so repeating the same operation is not refused by it.
            if (d != null && d.lines().size() >= 8 && !d.lines().contains(operation))
                throw new IllegalArgumentException("Cette station alimente déjà 8 lignes. Retire un raccordement avant de créer une nouvelle ligne.");
            // The operation id is passed to create along with the owner and the raw name from
            // args[1].
            PowerLines.Line line = data.create(operation, owner, args.get(1));
            if (d != null) { d.connect(line.id()); data.remember(d); }
            // Line creation changes the grid, so both chunk loading and grid state are notified.
            // The device-only actions below return without these calls.
            PowerChunks.changed(p.server); PowerGrid.changed(p.serverLevel());
            return "Ligne " + line.name() + (d == null ? " créée : raccorde maintenant une station."
                    : " créée et raccordée à cette station d’injection.");
        }
        // Device settings need a resolved device and exactly scope plus one value, and they only
        // record the device afterwards.
        if (Set.of("line.subscription", "line.building", "line.profile", "line.mode", "line.deviceState").contains(action)) {
            require(args, 2);
            if (d == null) throw new IllegalArgumentException("Équipement proche requis.");
            switch (action) {
                case "line.subscription" -> d.subscription(limit(args.get(1), d.kind.rate));
                case "line.building" -> d.building(args.get(1));
                case "line.profile" -> d.profile(args.get(1));
                case "line.mode" -> d.distribution(bool(args.get(1)));
                // toggle() runs only when the requested state differs, so resending the current
                // state changes nothing.
                case "line.deviceState" -> { boolean enabled = bool(args.get(1)); if (d.enabled() != enabled) d.toggle(); }
                default -> {}
            }
            data.remember(d); return "Équipement mis à jour.";
        }
        // Actions that carry a value need scope, line id and value; the rest need scope and line
        // id. line.rate expects [scope, lineId, value].
        require(args, Set.of("line.state", "line.rate", "line.rename", "line.usage", "line.company").contains(action) ? 3 : 2);
        UUID id; try { id = UUID.fromString(args.get(1)); } catch (RuntimeException ex) { throw new IllegalArgumentException("Ligne invalide."); }
        PowerLines.Line line = data.find(id);
        // For a missing line, detach still clears the stale id from the device, delete reports
        // success without changing data, and every other action fails.
        if (line == null) {
            if (action.equals("line.detach") && d != null) { d.disconnect(id); data.remember(d); return "Ancien raccordement retiré."; }
            if (action.equals("line.delete")) return "Ligne déjà supprimée.";
            throw new IllegalArgumentException("Ligne supprimée. Actualise le menu.");
        }
        // Even with device rights, a line can only be changed when its owner matches the device
        // owner, or the player in network mode.
        if (!line.owner().equals(owner)) throw new IllegalArgumentException("Cette ligne appartient à un autre fournisseur.");
        switch (action) {
            case "line.attach" -> {
                if (d == null) throw new IllegalArgumentException("Équipement proche requis.");
                // A smart meter with active billing may only join a line whose company matches its
                // contract supplier. String.valueOf turns a line without a company into the text
                // "null" before comparing.
                if (d.kind.role == PowerKind.Role.SMART_METER && PowerBilling.active(d)) {
                    PowerAccounts.Contract contract = CommerceService.get(p.server).state().power.contracts.get(d.deviceId().toString());
                    if (contract == null || !contract.supplier().equals(String.valueOf(line.company())))
                        throw new IllegalArgumentException("Le contrat actif exige une ligne du même fournisseur.");
                }
                // Before a transit meter takes this line, it drops collective control of any other
                // line that records it as meter. The other line ids stay in the device's list.
                if (d.kind.role == PowerKind.Role.METER) for (UUID previous : d.lines()) if (!previous.equals(id)) {
                    PowerLines.Line old = data.find(previous);
                    if (old != null && d.deviceId().equals(old.meter())) data.put(old.control(null));
                }
                d.connect(id); if (d.kind.role == PowerKind.Role.METER) data.put(line.control(d.deviceId()));
            }
            case "line.detach" -> {
                if (d == null) throw new IllegalArgumentException("Équipement proche requis.");
                // Detaching the device that controls the line also clears the line's meter, so no
                // line keeps pointing at a detached meter.
                d.disconnect(id); if (d.deviceId().equals(line.meter())) data.put(line.control(null));
            }
            case "line.state" -> data.put(line.state(bool(args.get(2))));
            case "line.rate" -> data.put(line.capacity(limit(args.get(2), 512_000)));
            case "line.rename" -> data.put(line.title(PowerLines.name(args.get(2))));
            case "line.usage" -> data.put(line.purpose(PowerLines.label(args.get(2), 80)));
            // Repeats the director, active and Énergie checks of the supplier list against a fresh
            // snapshot. A malformed company id fails inside UUID.fromString without the menu's
            // message.
            case "line.company" -> {
                UUID companyId = UUID.fromString(args.get(2));
                Domain.State snapshot = CopainMods.service(p.server).snapshot();
                Domain.Company company = snapshot.companies.get(companyId);
                if (company == null || !company.active() || company.members().get(p.getUUID()) != Domain.Role.DIRECTOR
                        || snapshot.companyProfiles.get(companyId).emblem() != Domain.CompanyEmblem.ENERGY)
                    throw new IllegalArgumentException("Direction d’une société Énergie active requise.");
                // Any open contract on any endpoint of this line with another supplier blocks the
                // change. Contracts already with the chosen company do not.
                for (PowerLines.Endpoint endpoint : data.endpoints()) if (endpoint.lines().contains(id)) {
                    PowerAccounts.Contract contract = CommerceService.get(p.server).state().power.contracts.get(endpoint.id().toString());
                    if (contract != null && !contract.closed() && !contract.supplier().equals(companyId.toString()))
                        throw new IllegalArgumentException("Résilie les contrats de l’ancien fournisseur avant ce changement.");
                }
                data.put(line.supplier(companyId));
            }
            case "line.unmeter" -> data.put(line.control(null));
            case "line.delete" -> data.delete(id);
            default -> throw new IllegalArgumentException("Action réseau inconnue.");
        }
        // Records the device after every line action so stored endpoints reflect its new line
        // list, then notifies chunks and grid.
        if (d != null) data.remember(d);
        PowerChunks.changed(p.server); PowerGrid.changed(p.serverLevel());
        return action.equals("line.attach") ? "Ligne choisie : " + line.name() + ". " + PowerConnectionStatus.detail(p.serverLevel(), d)
                : "Ligne mise à jour.";
    }
    /**
     * Only the exact strings "true" and "false" are accepted. Boolean.parseBoolean alone would
     * read any other text, such as "yes", as false.
     */
    private static boolean bool(String value) {
        if (!Set.of("true", "false").contains(value)) throw new IllegalArgumentException("État invalide.");
        return Boolean.parseBoolean(value);
    }
    /**
     * The count must match exactly; extra arguments are rejected just like missing ones.
     */
    private static void require(List<String> args, int count) {
        if (args.size() != count) throw new IllegalArgumentException("Paramètres réseau invalides.");
    }
    /**
     * Parses a base-10 int and replaces NumberFormatException with a message asking for a whole FE
     * per cycle value.
     */
    private static int integer(String value) {
        try { return Integer.parseInt(value); }
        catch (NumberFormatException ex) { throw new IllegalArgumentException("Indique un nombre entier de FE/cycle."); }
    }
    /**
     * The class holds only static members, so the private constructor blocks instances.
     */
    private PowerLineMenu() {}
}
