/*
 * Registers the mod's payload channels and builds its company-management screens. A client request
 * reaches the to-server handler, where it is throttled per player by server tick. Actions starting
 * with "nation." or "hub." go to their own network classes. "view" builds one page of a section,
 * and any other action runs through ServerActions and answers with a fresh view of that action's
 * section. Views are built from one snapshot of the civic state, filtered by the player's role,
 * paged by ViewPaging and sent as JSON, which the client decodes and passes to clientReceiver. The
 * shared LAST map keeps each player's last accepted tick until forget or clear removes it.
 */
package be.dalbevo.copainmods.network;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.administration.ActionCatalog;
import be.dalbevo.copainmods.administration.ServerActions;
import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.commerce.SocietyCompanies;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.config.ServerConfig;
import be.dalbevo.copainmods.government.CivicService;
import be.dalbevo.copainmods.government.CivicViews;
import be.dalbevo.copainmods.integration.IntegrationAudit;
import be.dalbevo.copainmods.integration.estatemod.EstateListings;
import be.dalbevo.copainmods.nations.NationsNetwork;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Network {

    /**
     * Private so this holder of static members is never instantiated.
     */
    private Network() {
    }

    /**
     * The default does nothing, so any response that arrives before client code replaces this
     * receiver is discarded; it receives the decoded view and the response's openScreen flag.
     */
    public static BiConsumer<Messages.View, Boolean> clientReceiver = (v, o) -> {
    };

    /**
     * HTML escaping is off, so characters such as '<', '>', '&' and '=' in labels and details are
     * written literally instead of as unicode escapes; the same instance encodes on the server and
     * decodes on the client.
     */
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Server tick of each player's last accepted request. It is written only when a request passes
     * the throttle, so refused requests do not push the wait further out.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /**
     * Nations and commerce register their payloads on the same event before this class registers
     * its own request and response channel.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        //RegisterPayloadHandlersEvent registrar to receive and send data.
        NationsNetwork.register(event);
        CommerceNetwork.register(event);
        // NeoForge compares this version string between client and server for the payloads
        // registered through this registrar.
        final PayloadRegistrar registrar = event.registrar("2");
        //PayloadRegistrar process incomming action.
        registrar.playToServer(Messages.Request.TYPE, Messages.Request.CODEC, (request, ctx) -> {
            // The handler is registered with playToServer, so the context player is the sending
            // server-side player.
            ServerPlayer player = (ServerPlayer) ctx.player();
            //Casting the player to ServerPlayer on player context (IPayloadContext ctx).
            long now = player.server.getTickCount();
            // Far-past default so the first request is never throttled and the subtraction cannot overflow.
            long previous = LAST.getOrDefault(player.getUUID(), -4611686018427387904L);
            // A request is refused when fewer than 4 ticks have passed since the last accepted
            // one. For example, accepted at tick 100: a request at tick 103 gives 3 < 4 and is
            // refused, and one at tick 104 is accepted and stores 104.
            if (now - previous < 4) {
                // The refusal goes through the channel the client expects for that prefix; other
                // actions get an empty companies view on page 0.
                if (request.action().startsWith("nation.")) NationsNetwork.error(player, request.operation(), "Patiente un instant avant la prochaine action.", false);
                else if (request.action().startsWith("hub.")) CommerceNetwork.throttled(player, request);
                else send(player, new Messages.View("Entreprises", "Veuillez patienter avant une nouvelle action.", List.of(), 0, false));
                // LAST is left unchanged here, so the next attempt is still measured from the last
                // accepted request.
                return;
            }
            // The tick is stored before handling, so an action that later fails still counts
            // toward the throttle.
            LAST.put(player.getUUID(), now);
            handle(player, request);
        });
        //PayloadRegistrar passes responses to clientReceiver to dialog on screen.
        registrar.playToClient(Messages.Response.TYPE, Messages.Response.CODEC, (response, ctx) ->
                clientReceiver.accept(JSON.fromJson(response.json(), Messages.View.class), response.openScreen()));
    }

    /**
     * After this, the player's next request is treated as a first request and is never throttled.
     */
    public static void forget(UUID player) {
        LAST.remove(player);
    }

    public static void clear() {
        LAST.clear();
    }

    //static UUID invocation.
    private static UUID uuid(String value) {
        return UUID.fromString(value);
    }

    /**
     * Serializes the view to JSON and sends it with the one-argument Response; open uses the
     * two-argument form with true instead.
     */
    private static void send(ServerPlayer player, Messages.View view) {
        //sending json view to player client
        PacketDistributor.sendToPlayer(player, new Messages.Response(JSON.toJson(view)));
    }
    //method handle dispath resquest.
    private static void handle(ServerPlayer player, Messages.Request request) {
        // Both prefixed branches run outside the try block below, so their exceptions are not
        // turned into messages here.
        if (request.action().startsWith("nation.")) {
            NationsNetwork.handle(player, request);
            return;
        }
        if (request.action().startsWith("hub.")) {
            CommerceNetwork.handle(player, request);
            return;
        }
        // Errors raised before the catalog lookup, such as bad "view" arguments, are reported
        // under this default section.
        String section = "Entreprises";

        try {
            var args = request.args();
            // Arguments are section, page and an optional search. For example, ["Contrats", "2"]
            // shows page 2 with no search. A missing argument raises IndexOutOfBoundsException,
            // and a non-numeric page raises NumberFormatException, a subclass of
            // IllegalArgumentException. Both end in the "Refus" reply.
            if (request.action().equals("view")) {
                send(player, view(player, args.getFirst(), Integer.parseInt(args.get(1)), "", args.size() > 2 ? args.get(2) : ""));
                return;
            }
            // The section is read before the action runs, so a failure message appears in the
            // section the action belongs to.
            section = ActionCatalog.get(request.action()).section();
            // The UUID of the changed record is echoed in the confirmation, and the reply returns
            // to page 0 of that section.
            UUID changed = ServerActions.execute(player, request.operation(), request.action(), args);
            send(player, view(player, section, 0, "Enregistré : " + changed));
        } catch (IllegalArgumentException | IndexOutOfBoundsException invalid) {
            send(player, new Messages.View(section, "Refus : " + invalid.getMessage(), List.of(), 0, false));
        } catch (java.time.DateTimeException | ArithmeticException invalid) {
            send(player, new Messages.View(section, "Date ou durée invalide. Utilisez une date UTC telle que 2026-12-01T18:00:00Z et une durée entière en heures.", List.of(), 0, false));
        } catch (RuntimeException failure) {
            CopainMods.LOGGER.error("copainmods operation={} actor={} status=failed", request.operation(), player.getUUID(), failure);
            send(player, new Messages.View(section, "Opération non confirmée. Consultez le diagnostic ou l'administrateur.", List.of(), 0, false));
        }
    }
    /**
     * True for DIRECTOR or ACCOUNTANT; unlike director it does not check active, so a dissolved
     * company's records stay visible to them. A null company gives false.
     */
    private static boolean accountant(Domain.Company company, UUID actor) {
        return company != null && (company.members().get(actor) == Domain.Role.DIRECTOR || company.members().get(actor) == Domain.Role.ACCOUNTANT);
    }

    /**
     * Requires an active company and the DIRECTOR role; the views below use it to decide who gets
     * write actions.
     */
    private static boolean director(Domain.Company company, UUID actor) {
        return company != null && company.active() && company.members().get(actor) == Domain.Role.DIRECTOR;
    }

    private static String profileKind(Domain.State state, UUID company) {
        return state.companyProfiles.get(company).kind().name();
    }

    private static String profileEmblem(Domain.State state, UUID company) {
        return state.companyProfiles.get(company).emblem().name();
    }

    private static String actionNode(String action) {
        if (action.startsWith("@")) return action.substring(1).split("\\|", -1)[0];
        return switch (action) {
            case "Recruter" -> "employment.propose";
            case "Accepter l'emploi" -> "employment.accept";
            case "Terminer l'emploi" -> "employment.end";
            case "Lier mon compte" -> "account.link";
            case "Lier un bien" -> "property.link";
            case "Configurer les touches" -> "use";
            case "Dissoudre" -> "company.dissolve";
            case "Émettre la facture" -> "invoice.issue";
            default -> "contract.transition";
        };
    }

    /**
     * A null role means the actor is not a member and is shown as "aucun".
     */
    private static String role(Domain.Role role) {
        return role == null ? "aucun" : switch (role) {
            case DIRECTOR -> "direction";
            case ACCOUNTANT -> "comptable";
            case EMPLOYEE -> "salarié";
            case ASSOCIATE -> "associé";
        };
    }

    /**
     * The VALIDATED label states that settlement is not confirmed, because validation records no
     * payment.
     */
    private static String status(Domain.ContractStatus status) {
        return switch (status) {
            case DRAFT -> "brouillon";
            case PUBLISHED -> "publié";
            case ACCEPTED -> "accepté";
            case DELIVERED -> "livré";
            case VALIDATED -> "validé, règlement non confirmé";
            case DISPUTED -> "contesté";
            case CANCELLED -> "annulé";
            case ARCHIVED -> "archivé";
        };
    }

    /**
     * Same as the five-argument form with an empty search.
     */
    public static Messages.View view(ServerPlayer p, String section, int page, String message) {
        return view(p, section, page, message, "");
    }

    /**
     * Checks the "use" permission and the same search and page limits that ViewPaging enforces,
     * then builds every row of the section, the top-level actions, and finally one page.
     */
    public static Messages.View view(ServerPlayer p, String section, int page, String message, String search) {
        ServerPermissions.require(p, "use");
        if (search.length() > 64) throw new IllegalArgumentException("Recherche trop longue.");
        if (page < 0 || page > 10000) throw new IllegalArgumentException("Page invalide.");
        CivicService service = CopainMods.service(p.server);
        // One snapshot is taken so all rows of this view reflect the same state.
        Domain.State s = service.snapshot();
        UUID actor = p.getUUID();
        List<Messages.Row> rows = new ArrayList<>();
        // Each case fills rows for one section; an unknown section throws and handle reports it as
        // a refusal.
        switch (section) {
            case "Profil", "Citoyens", "Associés", "Mairie", "Élections", "Justice" ->
                    rows.addAll(CivicViews.rows(s, actor, section, System.currentTimeMillis(),
                            action -> ServerPermissions.allowed(p, action)));
            case "Entreprises" -> {
                // The creation-fee row always comes first in this section, before any company.
                rows.add(new Messages.Row("creation:fee", "Immatriculation : " + ServerConfig.CREATION_FEE.get()
                        + " C$", "Débit unique à la création réussie ; ouverture du compte professionnel incluse.",
                        List.of()));
                // The bank-licence row is added only when SocietyCompanies.bankAllowed accepts the
                // player.
                if (SocietyCompanies.bankAllowed(p)) {
                    rows.add(new Messages.Row("license:bank", "Licence bancaire active",
                            "Banque est disponible à la création. Licence accordée par un administrateur.",
                            List.of()));
                }
                //Sort so the player's own companies come first.
                s.companies.values().stream().sorted(Comparator
                        .comparing(c -> !c.members().containsKey(actor)))
                        .forEach(c -> {//if condition to check who can do this action. Ternary condition.

                            // Only directors of active companies get actions. Fields in
                            // "@node|..." strings are separated by '|'. The colour is six
                            // uppercase hex digits formatted with Locale.ROOT, so 0x1A2B3C gives
                            // "#1A2B3C". A null parent holding leaves the last field empty.
                            var actions = !director(c, actor) ? List.<String>of()
                                    : List.of("@company.craft|" + c.id() + "||true", "@company.update",
                                            "@company.brand|" + c.id() + "|" + profileKind(s, c.id()) + "|" + profileEmblem(s, c.id()) + "|#"
                                                    + String.format(java.util.Locale.ROOT, "%06X", s.companyProfiles.get(c.id()).colorRgb()) + "|"
                                                    + (s.companyProfiles.get(c.id()).parentHolding() == null ? "" : s.companyProfiles.get(c.id()).parentHolding()),
                                            "@company.role", "Recruter", "Lier un bien", "Lier mon compte", "Dissoudre");
                            var profile = s.companyProfiles.get(c.id());
                            // The holding line appears only when a parent holding is set, and
                            // shows that company's name.
                            String holding = profile.parentHolding() == null ? "" : "\nHolding : " + s.companies.get(profile.parentHolding()).name();
                            // Dissolved companies get a " [dissoute]" suffix. The member map is
                            // printed only to members and hidden as "confidentiel" otherwise.
                            rows.add(new Messages.Row(c.id().toString(), c.name() + (c.active() ? "" : " [dissoute]"),
                                    c.description() + "\nSecteur : " + c.sector() + "\nForme : " + profile.kind()
                                            + " · emblème : " + profile.emblem() + " · couleur : #"
                                            + String.format(java.util.Locale.ROOT, "%06X", profile.colorRgb()) + holding
                                            + "\nIdentifiant : " + c.id() + "\nVotre rôle : "
                                            + role(c.members().get(actor)) + "\nMembres : "
                                            + (c.members().containsKey(actor) ? c.members() : "confidentiel"), actions));
                        });
            }
            // An employment is shown to its employee and to anyone holding DIRECTOR in the
            // employer company; this check does not require the company to be active.
            case "Emplois" -> s.employment.values().stream()
                    .filter(e -> e.employee().equals(actor) || s.companies.get(e.company()).members().get(actor) == Domain.Role.DIRECTOR)
                    .forEach(e -> {
                        var actions = new ArrayList<String>();
                        // Ended employments get no actions. Either side may end an open one, but
                        // only the employee may accept an unaccepted offer.
                        if (!e.ended()) {
                            if (!e.accepted() && e.employee().equals(actor)) actions.add("Accepter l'emploi");
                            actions.add("Terminer l'emploi");
                        }
                        // The period is shown in whole hours by integer division, so 5_400_000 ms
                        // displays as 1.
                        rows.add(new Messages.Row(e.id().toString(), e.job() + " — " + (e.ended() ? "terminé" : e.accepted() ? "accepté" : "proposé"),
                                "Entreprise : " + s.companies.get(e.company()).name() + "\nSalarié : " + e.employee()
                                        + "\nSalaire contractuel : " + e.salary() + " unités / " + e.periodMillis() / 3_600_000L
                                        + " heures\nVersements automatiques indisponibles.", actions));
                    });
            // Contracts are listed for directors and accountants of either party; the actions
            // added below depend on which side the actor directs.
            case "Contrats" -> s.contracts.values().stream()
                    .filter(c -> accountant(s.companies.get(c.supplier()), actor) || accountant(s.companies.get(c.customer()), actor))
                    .forEach(c -> {
                        var actions = new ArrayList<String>();
                        // The supplier's director drives drafting, publishing, delivery and
                        // archiving of cancelled contracts.
                        if (director(s.companies.get(c.supplier()), actor)) switch (c.status()) {
                            case DRAFT -> { actions.add("Publier"); actions.add("Annuler"); }
                            case PUBLISHED -> actions.add("Annuler");
                            case ACCEPTED -> actions.add("Livrer");
                            case CANCELLED -> actions.add("Archiver");
                            default -> {
                            }
                        }
                        // The customer's director accepts a published contract and validates a
                        // delivered one.
                        if (director(s.companies.get(c.customer()), actor)) {
                            if (c.status() == Domain.ContractStatus.PUBLISHED) actions.add("Accepter le contrat");
                            if (c.status() == Domain.ContractStatus.DELIVERED) actions.add("Valider");
                        }
                        // Either party's director may dispute while the contract is ACCEPTED or
                        // DELIVERED.
                        if ((c.status() == Domain.ContractStatus.ACCEPTED || c.status() == Domain.ContractStatus.DELIVERED)
                                && (director(s.companies.get(c.supplier()), actor) || director(s.companies.get(c.customer()), actor)))
                            actions.add("Contester");
                        // Invoicing needs a VALIDATED contract and a director or accountant of the
                        // supplier, even if that company is dissolved.
                        if (c.status() == Domain.ContractStatus.VALIDATED && accountant(s.companies.get(c.supplier()), actor))
                            actions.add("Émettre la facture");
                        // The due date is printed with Instant.toString, which is ISO-8601 in UTC.
                        rows.add(new Messages.Row(c.id().toString(), c.description() + " [" + status(c.status()) + "]",
                                "Prestataire : " + s.companies.get(c.supplier()).name() + "\nClient : "
                                        + s.companies.get(c.customer()).name() + "\nMontant : " + c.price()
                                        + " unités EvoEconomy\nÉchéance UTC : " + java.time.Instant.ofEpochMilli(c.dueAt())
                                        + "\nID : " + c.id(), actions));
                    });
            // Invoices are read-only rows for directors and accountants of the issuer or
            // recipient.
            case "Factures" -> s.invoices.values().stream()
                    .filter(i -> accountant(s.companies.get(i.issuer()), actor) || accountant(s.companies.get(i.recipient()), actor))
                    .forEach(i -> rows.add(new Messages.Row(i.id().toString(), i.description(),
                            "N° " + i.id() + "\nMontant : " + i.amount() + " unités\nStatut : émise, paiement non vérifié\nAucune taxe automatique.",
                            List.of())));
            // Establishments are shown to any member of the owning company. The update action
            // needs a director who may also operate the linked property.
            case "Commerces" -> s.establishments.values().stream()
                    .filter(e -> s.companies.get(e.company()).members().containsKey(actor))
                    .forEach(e -> rows.add(new Messages.Row(e.id().toString(), e.name(),
                            "Type : " + e.type() + "\nEntreprise : " + s.companies.get(e.company()).name()
                                    + "\nLiaison immobilière : " + e.propertyLink() + "\nResponsable : " + e.manager()
                                    + "\nExploitation vérifiée : " + service.establishmentUsable(actor, e.id())
                                    + "\nBoutiques EvoEconomy : liaison et import des ventes non disponibles.",
                            !director(s.companies.get(e.company()), actor) || !service.mayOperate(actor, e.propertyLink()) ? List.of()
                                    : List.of("@business.update"))));
            case "Propriétés" -> {
                // Estate listings come first and only when the estate integration reports itself
                // available.
                if (IntegrationAudit.estate(p.server, true).available()) {
                    rows.addAll(EstateListings.rows(p));
                }
                // Linked properties are shown to members; only a director gets unlink, and only
                // while the link is valid.
                s.properties.values().stream()
                        .filter(l -> s.companies.get(l.company()).members().containsKey(actor))
                        .forEach(l -> rows.add(new Messages.Row(l.id().toString(), l.label(),
                                "Entreprise : " + s.companies.get(l.company()).name() + "\nBien EstateMod : " + l.property()
                                        + "\nExploitation vérifiée : " + service.mayOperate(actor, l.id())
                                        + "\nCopainMods n'accorde aucun droit de construction.",
                                !director(s.companies.get(l.company()), actor) || !l.valid() ? List.of() : List.of("@property.unlink"))));
            }
            case "Banque" -> {
                for (Domain.Company company : s.companies.values()) {
                    // A row is added per active company the actor belongs to, and only while the
                    // commerce service is available.
                    if (company.members().containsKey(actor) && company.active() && CommerceService.get(p.server).available()) {
                        // Balances are keyed by the company id as a string, and a company with no
                        // entry shows 0.
                        long balance = CommerceService.get(p.server).state().companyBalances.getOrDefault(company.id().toString(), 0L);
                        // Directors get deposit, withdraw and pay; other members only deposit.
                        // Each string ends with empty trailing fields after the company id.
                        List<String> actions = company.members().get(actor) == Domain.Role.DIRECTOR
                                //format to string for button.
                                ? List.of("@company.deposit|" + company.id() + "|",
                                "@company.withdraw|" + company.id() + "|",
                                "@company.pay|" + company.id() + "||")
                                : List.of("@company.deposit|" + company.id() + "|");
                        rows.add(new Messages.Row(company.id().toString(), company.name() + " · " + balance + " C$",
                                "Compte professionnel distinct du portefeuille personnel. Revenus électriques et paiements salariés dans le journal économique commun.",
                                actions));
                    }
                }
                // A balance error becomes an informational row, so the rest of the bank view still
                // renders.
                try {
                    rows.add(new Messages.Row("", "Mon compte personnel EvoEconomy",
                            "Solde consulté : " + service.ownBalance(actor) + " unités\nAucun transfert disponible.",
                            List.of()));
                } catch (IllegalArgumentException balanceError) {
                    rows.add(new Messages.Row("", "Compte indisponible", balanceError.getMessage(), List.of()));
                }
                // Account links are shown only to directors and accountants of the linked company.
                s.accounts.values().stream().filter(l -> accountant(s.companies.get(l.company()), actor))
                        .forEach(l -> rows.add(new Messages.Row(l.company().toString(), s.companies.get(l.company()).name(),
                                "Compte personnel associé : " + l.account() + "\nCette liaison ne délègue aucun droit de débit.",
                                List.of())));
            }
            // Counts are taken from the same snapshot; laws count only when their status string
            // equals "PASSED".
            case "Statistiques" -> rows.add(new Messages.Row("", "Registre public",
                    "Entreprises enregistrées : " + s.companies.size()
                            + "\nEntreprises actives : " + s.companies.values().stream().filter(Domain.Company::active).count()
                            + "\nEmplois acceptés actifs : " + s.employment.values().stream().filter(e -> e.accepted() && !e.ended()).count()
                            + "\nÉtablissements déclarés : " + s.establishments.size()
                            + "\nCitoyens : " + s.identities.values().stream().filter(Domain.Identity::citizen).count()
                            + "\nRèglements adoptés : " + s.laws.values().stream().filter(law -> law.status().equals("PASSED")).count()
                            + "\nLes ventes, la masse monétaire et les budgets encaissés ne sont pas observés.",
                    List.of()));
            //configuration serveur.
            case "Paramètres" -> rows.add(new Messages.Row("", "Contrôles et règles serveur", "La touche K est reconfigurable dans les contrôles Minecraft."
                    + "\nCréation d'entreprise : " + ServerConfig.CREATION.get()
                    + "\nEntreprises dirigées au maximum : " + ServerConfig.COMPANIES.get()
                    + "\nMandat municipal : " + ServerConfig.TERM_DAYS.get()
                    + " jours\nCandidatures : " + ServerConfig.NOMINATIONS_HOURS.get()
                    + " h ; scrutin : " + ServerConfig.VOTING_HOURS.get()
                    + " h\nCes règles sont configurées par l'administration.",
                    List.of("Configurer les touches")));
            //diagnostics des intégrations.
            case "Diagnostic" -> {
                // Combines the service, permission and integration audit diagnostics into one row.
                rows.add(new Messages.Row("", "Intégrations", service.diagnostic() + "\n"
                        + ServerPermissions.diagnostic() + "\n\n" + IntegrationAudit.inventory(), List.of()));
                rows.add(new Messages.Row("", "Version de développement 0.5.0",
                        "Minecraft 1.21.1 • NeoForge 21.1.251 • Java 21"
                                + "\nPaiements, fiscalité collectée et prêts : indisponibles."
                                + "\nUtilitaires : /copain essentials."
                                + "\nTests multijoueurs ATM10 encore requis.", List.of()));
            }
            // Reaches handle's IllegalArgumentException catch and is shown as "Refus : Section
            // inconnue.".
            default -> throw new IllegalArgumentException("Section inconnue.");
        }
        // Top-level actions are catalog entries of this section that are marked top-level, allowed
        // by permission and by CivicViews at the current time. Account and property linking are
        // kept only while their integration is available. Each is prefixed with "@" to match the
        // row action form.
        var topActions = ActionCatalog.all().stream()
                .filter(a -> a.section().equals(section) && a.topLevel()
                        && ServerPermissions.allowed(p, a.id())
                        && CivicViews.topLevel(s, actor, a.id(), System.currentTimeMillis())
                        && (!a.id().equals("account.link") || service.economyAvailable())
                        && (!a.id().equals("property.link") || service.propertyAvailable()))
                .map(a -> "@" + a.id()).toList();
        // Row actions are checked again through actionNode, so "Recruter" is tested against
        // "employment.propose", with the same integration conditions as the top-level actions.
        return ViewPaging.page(section, message, rows, topActions, page, search,
                action -> ServerPermissions.allowed(p, actionNode(action))
                        && (!actionNode(action).equals("account.link") || service.economyAvailable())
                        && (!actionNode(action).equals("property.link") || service.propertyAvailable()));
    }

    public static void open(ServerPlayer player, String section) {
        // Always shows page 0 with no message and asks the client to open the screen; exceptions
        // from view propagate to the caller.
        PacketDistributor.sendToPlayer(player, new Messages.Response(JSON.toJson(view(player, section, 0, "")), true));
    }
}
