package be.dalbevo.copainmods.network;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.administration.ActionCatalog;
import be.dalbevo.copainmods.administration.ServerActions;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.config.ServerConfig;
import be.dalbevo.copainmods.government.CivicService;
import be.dalbevo.copainmods.government.CivicViews;
import be.dalbevo.copainmods.integration.IntegrationAudit;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Network {
    public static BiConsumer<Messages.View, Boolean> clientReceiver = (view, open) -> {};
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private Network() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("2");
        registrar.playToServer(Messages.Request.TYPE, Messages.Request.CODEC, (request, ctx) -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            long now = player.server.getTickCount();
            long previous = LAST.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2);
            // Requests less than 4 server ticks after the previous one are refused.
            if (now - previous < 4) {
                send(player, new Messages.View("Entreprises", "Veuillez patienter avant une nouvelle action.", java.util.List.of(), 0, false));
                return;
            }
            LAST.put(player.getUUID(), now);
            handle(player, request);
        });
        registrar.playToClient(Messages.Response.TYPE, Messages.Response.CODEC, (response, ctx) ->
                clientReceiver.accept(JSON.fromJson(response.json(), Messages.View.class), response.openScreen()));
    }

    public static void forget(UUID player) { LAST.remove(player); }
    public static void clear() { LAST.clear(); }
    private static UUID uuid(String s) { return UUID.fromString(s); }

    private static void send(ServerPlayer player, Messages.View view) {
        PacketDistributor.sendToPlayer(player, new Messages.Response(JSON.toJson(view)));
    }

    private static void handle(ServerPlayer player, Messages.Request request) {
        String section = "Entreprises";
        try {
            java.util.List<String> args = request.args();
            if (request.action().equals("view")) {
                send(player, view(player, args.getFirst(), Integer.parseInt(args.get(1)), "", args.size() > 2 ? args.get(2) : ""));
                return;
            }
            section = ActionCatalog.get(request.action()).section();
            UUID result = ServerActions.execute(player, request.operation(), request.action(), args);
            send(player, view(player, section, 0, "Enregistré : " + result));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            send(player, new Messages.View(section, "Refus : " + e.getMessage(), java.util.List.of(), 0, false));
        } catch (java.time.DateTimeException | ArithmeticException e) {
            send(player, new Messages.View(section, "Date ou durée invalide. Utilisez une date UTC telle que 2026-12-01T18:00:00Z et une durée entière en heures.", java.util.List.of(), 0, false));
        } catch (RuntimeException e) {
            CopainMods.LOGGER.error("copainmods operation={} actor={} status=failed", request.operation(), player.getUUID(), e);
            send(player, new Messages.View(section, "Opération non confirmée. Consultez le diagnostic ou l'administrateur.", java.util.List.of(), 0, false));
        }
    }

    private static boolean accountant(Domain.Company c, UUID actor) {
        return c != null && (c.members().get(actor) == Domain.Role.DIRECTOR || c.members().get(actor) == Domain.Role.ACCOUNTANT);
    }
    private static boolean director(Domain.Company c, UUID actor) {
        return c != null && c.active() && c.members().get(actor) == Domain.Role.DIRECTOR;
    }

    private static String actionNode(String action) {
        if (action.startsWith("@")) return action.substring(1).split("\\|", -1)[0];
        return switch (action) {
            case "Lier mon compte" -> "account.link";
            case "Lier un bien" -> "property.link";
            case "Recruter" -> "employment.propose";
            case "Accepter l'emploi" -> "employment.accept";
            case "Terminer l'emploi" -> "employment.end";
            case "Émettre la facture" -> "invoice.issue";
            case "Configurer les touches" -> "use";
            case "Dissoudre" -> "company.dissolve";
            default -> "contract.transition";
        };
    }

    private static String role(Domain.Role role) {
        if (role == null) return "aucun";
        return switch (role) {
            case DIRECTOR -> "direction";
            case ACCOUNTANT -> "comptable";
            case EMPLOYEE -> "salarié";
            case ASSOCIATE -> "associé";
        };
    }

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

    public static Messages.View view(ServerPlayer p, String section, int page, String message) {
        return view(p, section, page, message, "");
    }

    public static Messages.View view(ServerPlayer p, String section, int page, String message, String search) {
        ServerPermissions.require(p, "use");
        if (search.length() > 64) throw new IllegalArgumentException("Recherche trop longue.");
        if (page < 0 || page > 10_000) throw new IllegalArgumentException("Page invalide.");
        CivicService service = CopainMods.service(p.server);
        Domain.State s = service.snapshot();
        UUID actor = p.getUUID();
        java.util.ArrayList<Messages.Row> rows = new java.util.ArrayList<>();
        switch (section) {
            case "Profil", "Citoyens", "Associés", "Mairie", "Élections", "Justice" ->
                    rows.addAll(CivicViews.rows(s, actor, section, System.currentTimeMillis(), action -> ServerPermissions.allowed(p, action)));
            case "Entreprises" -> s.companies.values().forEach(c -> {
                java.util.List<String> actions = director(c, actor)
                        ? java.util.List.of("@company.update", "@company.role", "Recruter", "Lier un bien", "Lier mon compte", "Dissoudre")
                        : java.util.List.of();
                rows.add(new Messages.Row(c.id().toString(), c.name() + (c.active() ? "" : " [dissoute]"),
                        c.description() + "\nSecteur : " + c.sector() + "\nIdentifiant : " + c.id()
                                + "\nVotre rôle : " + role(c.members().get(actor)) + "\nMembres : "
                                + (c.members().containsKey(actor) ? c.members() : "confidentiel"), actions));
            });
            case "Emplois" -> s.employment.values().stream().filter(e -> e.employee().equals(actor)
                    || s.companies.get(e.company()).members().get(actor) == Domain.Role.DIRECTOR).forEach(e -> {
                java.util.ArrayList<String> actions = new java.util.ArrayList<>();
                if (!e.ended()) { if (!e.accepted() && e.employee().equals(actor)) actions.add("Accepter l'emploi"); actions.add("Terminer l'emploi"); }
                rows.add(new Messages.Row(e.id().toString(), e.job() + " — " + (e.ended() ? "terminé" : e.accepted() ? "accepté" : "proposé"),
                        "Entreprise : " + s.companies.get(e.company()).name() + "\nSalarié : " + e.employee()
                                + "\nSalaire contractuel : " + e.salary() + " unités / " + e.periodMillis() / 3_600_000L + " heures\nVersements automatiques indisponibles.", actions));
            });
            case "Contrats" -> s.contracts.values().stream().filter(c ->
                    accountant(s.companies.get(c.supplier()), actor) || accountant(s.companies.get(c.customer()), actor)).forEach(c -> {
                java.util.ArrayList<String> actions = new java.util.ArrayList<>();
                if (director(s.companies.get(c.supplier()), actor)) {
                    switch (c.status()) {
                        case DRAFT -> { actions.add("Publier"); actions.add("Annuler"); }
                        case PUBLISHED -> actions.add("Annuler");
                        case ACCEPTED -> actions.add("Livrer");
                        case CANCELLED -> actions.add("Archiver");
                        default -> {}
                    }
                }
                if (director(s.companies.get(c.customer()), actor)) {
                    if (c.status() == Domain.ContractStatus.PUBLISHED) actions.add("Accepter le contrat");
                    if (c.status() == Domain.ContractStatus.DELIVERED) actions.add("Valider");
                }
                if ((c.status() == Domain.ContractStatus.ACCEPTED || c.status() == Domain.ContractStatus.DELIVERED)
                        && (director(s.companies.get(c.supplier()), actor) || director(s.companies.get(c.customer()), actor)))
                    actions.add("Contester");
                if (c.status() == Domain.ContractStatus.VALIDATED && accountant(s.companies.get(c.supplier()), actor)) actions.add("Émettre la facture");
                rows.add(new Messages.Row(c.id().toString(), c.description() + " [" + status(c.status()) + "]",
                        "Prestataire : " + s.companies.get(c.supplier()).name() + "\nClient : "
                                + s.companies.get(c.customer()).name() + "\nMontant : " + c.price()
                                + " unités EvoEconomy\nÉchéance UTC : " + java.time.Instant.ofEpochMilli(c.dueAt()) + "\nID : " + c.id(), actions));
            });
            case "Factures" -> s.invoices.values().stream().filter(i -> accountant(s.companies.get(i.issuer()), actor) || accountant(s.companies.get(i.recipient()), actor))
                    .forEach(i -> rows.add(new Messages.Row(i.id().toString(), i.description(), "N° " + i.id() + "\nMontant : " + i.amount()
                            + " unités\nStatut : émise, paiement non vérifié\nAucune taxe automatique.", java.util.List.of())));
            case "Commerces" -> s.establishments.values().stream().filter(e -> s.companies.get(e.company()).members().containsKey(actor)).forEach(e ->
                    rows.add(new Messages.Row(e.id().toString(), e.name(), "Type : " + e.type() + "\nEntreprise : " + s.companies.get(e.company()).name()
                            + "\nLiaison immobilière : " + e.propertyLink() + "\nResponsable : " + e.manager()
                            + "\nExploitation vérifiée : " + service.establishmentUsable(actor, e.id())
                            + "\nBoutiques EvoEconomy : liaison et import des ventes non disponibles.",
                            director(s.companies.get(e.company()), actor) && service.mayOperate(actor, e.propertyLink()) ? java.util.List.of("@business.update") : java.util.List.of())));
            case "Propriétés" -> s.properties.values().stream().filter(l -> s.companies.get(l.company()).members().containsKey(actor)).forEach(l ->
                    rows.add(new Messages.Row(l.id().toString(), l.label(), "Entreprise : " + s.companies.get(l.company()).name()
                            + "\nBien EstateMod : " + l.property() + "\nExploitation vérifiée : " + service.mayOperate(actor, l.id())
                            + "\nCopainMods n'accorde aucun droit de construction.",
                            director(s.companies.get(l.company()), actor) && l.valid() ? java.util.List.of("@property.unlink") : java.util.List.of())));
            case "Banque" -> {
                try { rows.add(new Messages.Row("", "Mon compte personnel EvoEconomy", "Solde consulté : " + service.ownBalance(actor)
                        + " unités\nAucun transfert disponible.", java.util.List.of())); }
                catch (IllegalArgumentException e) { rows.add(new Messages.Row("", "Compte indisponible", e.getMessage(), java.util.List.of())); }
                s.accounts.values().stream().filter(l -> accountant(s.companies.get(l.company()), actor)).forEach(l ->
                    rows.add(new Messages.Row(l.company().toString(), s.companies.get(l.company()).name(), "Compte personnel associé : "
                            + l.account() + "\nCette liaison ne délègue aucun droit de débit.", java.util.List.of())));
            }
            case "Statistiques" -> rows.add(new Messages.Row("", "Registre public",
                    "Entreprises enregistrées : " + s.companies.size() + "\nEntreprises actives : " + s.companies.values().stream().filter(Domain.Company::active).count()
                            + "\nEmplois acceptés actifs : " + s.employment.values().stream().filter(e -> e.accepted() && !e.ended()).count()
                            + "\nÉtablissements déclarés : " + s.establishments.size()
                            + "\nCitoyens : " + s.identities.values().stream().filter(Domain.Identity::citizen).count()
                            + "\nRèglements adoptés : " + s.laws.values().stream().filter(l -> l.status().equals("PASSED")).count()
                            + "\nLes ventes, la masse monétaire et les budgets encaissés ne sont pas observés.", java.util.List.of()));
            case "Paramètres" -> rows.add(new Messages.Row("", "Contrôles et règles serveur",
                    "La touche K est reconfigurable dans les contrôles Minecraft.\nCréation d'entreprise : " + ServerConfig.CREATION.get()
                            + "\nEntreprises dirigées au maximum : " + ServerConfig.COMPANIES.get()
                            + "\nMandat municipal : " + ServerConfig.TERM_DAYS.get()
                            + " jours\nCandidatures : " + ServerConfig.NOMINATIONS_HOURS.get()
                            + " h ; scrutin : " + ServerConfig.VOTING_HOURS.get()
                            + " h\nCes règles sont configurées par l'administration.", java.util.List.of("Configurer les touches")));
            case "Diagnostic" -> {
                rows.add(new Messages.Row("", "Intégrations", service.diagnostic() + "\n" + ServerPermissions.diagnostic() + "\n\n" + IntegrationAudit.inventory(), java.util.List.of()));
                rows.add(new Messages.Row("", "Version de développement 0.4.1",
                        "Minecraft 1.21.1 • NeoForge 21.1.251 • Java 21\nPaiements, fiscalité collectée et prêts : indisponibles.\nUtilitaires : /copain essentials.\nTests multijoueurs ATM10 encore requis.", java.util.List.of()));
            }
            default -> throw new IllegalArgumentException("Section inconnue.");
        }
        java.util.List<String> topActions = ActionCatalog.all().stream()
                .filter(entry -> entry.section().equals(section) && entry.topLevel()
                        && ServerPermissions.allowed(p, entry.id()) && CivicViews.topLevel(s, actor, entry.id(), System.currentTimeMillis())
                        && (!entry.id().equals("account.link") || service.economyAvailable())
                        && (!entry.id().equals("property.link") || service.propertyAvailable()))
                .map(entry -> "@" + entry.id())
                .toList();
        return ViewPaging.page(section, message, rows, topActions, page, search,
                action -> ServerPermissions.allowed(p, actionNode(action))
                        && (!actionNode(action).equals("account.link") || service.economyAvailable())
                        && (!actionNode(action).equals("property.link") || service.propertyAvailable()));
    }

    public static void open(ServerPlayer player, String section) {
        PacketDistributor.sendToPlayer(player, new Messages.Response(JSON.toJson(view(player, section, 0, "")), true));
    }
}
