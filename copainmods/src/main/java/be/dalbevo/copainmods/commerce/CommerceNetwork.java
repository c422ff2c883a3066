/*
 * Builds menu pages for the commerce hub and answers a player's hub requests on the server. Each
 * page becomes a View record: page title, a summary of the player, and a page of Entry rows. The
 * View is serialized to JSON and sent to one player inside a Payload, and the client hands it to
 * the replaceable receiver. handle checks permissions and routes the hub.view, hub.nations,
 * hub.legacy, hub.hud and hub.action requests. Actions go to the power, crafting, banking or
 * CommerceService code, and the page is then re-rendered with the result as its message.
 * Validation errors give a refusal page; any other runtime failure is logged and reported in chat.
 */
package be.dalbevo.copainmods.commerce;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.config.ServerConfig;
import be.dalbevo.copainmods.crafting.ProfessionalCrafting;
import be.dalbevo.copainmods.nations.NationsModule;
import be.dalbevo.copainmods.nations.NationsNetwork;
import be.dalbevo.copainmods.network.Messages;
import be.dalbevo.copainmods.network.Network;
import be.dalbevo.copainmods.permissions.ServerPermissions;
import be.dalbevo.copainmods.power.PowerBilling;
import be.dalbevo.copainmods.power.PowerLineMenu;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class CommerceNetwork {
    /**
     * Runs on the client main thread, through enqueueWork, for each payload that arrives. Until
     * something assigns it, the default no-op drops every payload.
     */
    public static Consumer<Payload> receiver = payload -> {};
    /**
     * Whitelist of page names that view accepts; refusalView falls back to home for anything not
     * listed. The HUD's "_hud" page is not listed, so only hudView can produce it.
     */
    private static final Set<String> PAGES = Set.of("powerlines", "powercontract", "crafting", "home", "jobs", "admin", "players", "hdv",
            "deliveries", "wallet", "settings", "bank", "bankvault", "bankoffice");

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered as play-to-client only, so this payload type is never accepted from a client.
        // Client requests arrive through Messages.Request instead.
        event.registrar("2").playToClient(Payload.TYPE, Payload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> receiver.accept(payload)));
    }

    public static void clear(MinecraftServer s) {
        AtmAccess.clear(s);
    }

    /**
     * For "bank", the player must be looking at a block within 6 blocks, or an
     * IllegalArgumentException is thrown; inside handle that becomes a refusal page. The hit
     * position goes to AtmAccess.open before the view is built.
     */
    public static void open(ServerPlayer p, String page, String scope) {
        if (page.equals("bank")) {
            HitResult hit = p.pick(6d, 1f, false);
            if (!(hit instanceof BlockHitResult block))
                throw new IllegalArgumentException("Vise un ATM.");
            AtmAccess.open(p, block.getBlockPos());
        }
        // Any open container is closed first, and the view is sent with open=true so the client
        // shows the hub screen in its place.
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
        send(p, view(p, page, 0, "", scope, ""), true);
    }

    /**
     * The whole View is serialized as one JSON string, and the Payload codec limits that string to
     * 180,000 characters.
     */
    public static void send(ServerPlayer p, View data, boolean open) {
        PacketDistributor.sendToPlayer(p, new Payload(CommercePersistence.JSON.toJson(data), open));
    }

    /**
     * Players without commerce.menu get nothing at all, not a refusal. open=false makes this an
     * update that doesn't open a screen.
     */
    public static void hud(ServerPlayer p) {
        if (!ServerPermissions.allowed(p, "commerce.menu")) return;
        send(p, hudView(p), false);
    }

    /**
     * Returns 0 when LuckPerms is not loaded, or when LuckPermsRoles fails with a runtime or
     * linkage error. Catching LinkageError keeps a missing or mismatched LuckPerms API from
     * breaking the HUD.
     */
    private static int rolePriority(ServerPlayer player) {
        try {
            return ModList.get().isLoaded("luckperms") ? LuckPermsRoles.priority(player) : 0;
        } catch (LinkageError | RuntimeException ignored) {
            return 0;
        }
    }


    /**
     * The HUD view reuses the View fields in its own way. Each entry is an online player, at most
     * 200: id is the UUID, title the name and detail the role. args holds the colour and the role
     * priority as decimal strings. The scope field carries the HUD config as JSON, and balance is
     * 0 while the service is unavailable.
     */
    private static View hudView(ServerPlayer p) {
        CommerceService service = CommerceService.get(p.server);
        MarketState.Profession job = service.profession(p);
        return new View("_hud", "Les coupaings", "", p.getGameProfile().getName(), service.role(p),
                service.available() ? service.balance(p) : 0L, CommerceService.JOBS.getOrDefault(job.job(), "6 métiers actifs"),
                job.xp(), !p.getPersistentData().getBoolean("cpHudHidden"), service.mayor(p), service.available(),
                p.server.getPlayerList().getPlayers().stream().limit(200).map(player -> {
                    // Default ARGB colour, used when LuckPerms is absent or fails. As a signed int
                    // it serializes as "-1587983".
                    int color = 0xFFE7C4F1;
                    try { if (ModList.get().isLoaded("luckperms")) color = LuckPermsRoles.color(player); } catch (LinkageError | RuntimeException ignored) {}
                    return new Entry(player.getStringUUID(), player.getGameProfile().getName(), service.role(player),
                            "", "", List.of(Integer.toString(color), Integer.toString(rolePriority(player))));
                }).toList(), 0, false, CommercePersistence.JSON.toJson(Map.of(
                "allowed", ServerConfig.HUD_ALLOWED.get(), "order", ServerConfig.HUD_ORDER.get(),
                "minimum", ServerConfig.HUD_MIN.get(), "maximum", ServerConfig.HUD_MAX.get(),
                "customize", ServerConfig.HUD_CUSTOMIZE.get())), "");
    }

    /**
     * Bare home view with no entries and available=false. It is used when the player lacks
     * permissions, because view itself begins by requiring commerce.menu and could not render for
     * them.
     */
    private static void denied(ServerPlayer p, String message) {
        send(p, new View("home", "Le guichet des coupaings", message,
                p.getGameProfile().getName(), "", 0, "", 0, false, false, false, List.of(), 0, false, "", ""), false);
    }

    /**
     * Replies to a request without running it. The first argument is taken as the page; for
     * hub.legacy it is a section name, so refusalView falls back to home.
     */
    public static void throttled(ServerPlayer p, Messages.Request request) {
        if (!ServerPermissions.allowed(p, "use") || !ServerPermissions.allowed(p, "commerce.menu")) { denied(p, "Permission refusée."); return; }
        String page = request.args().isEmpty() ? "home" : request.args().getFirst();
        send(p, refusalView(p, page, requestScope(request), "Patiente un instant avant une nouvelle action."), false);
    }

    /**
     * hub.view args are page, index, search, scope, so the scope is at index 3. For hub.action
     * args are page, action, then the action's first argument, which the line., power., craft and
     * bank. branches also use as the scope.
     */
    private static String requestScope(Messages.Request request) {
        List<String> args = request.args();
        if (request.action().equals("hub.view")) return args.size() > 3 ? args.get(3) : "";
        if (request.action().equals("hub.action")) return args.size() > 2 ? args.get(2) : "";
        return "";
    }

    public static View refusalView(ServerPlayer player, String page, String scope, String message) {
        // If the scoped page can't be built, for example a scope over 200 characters, it is
        // rebuilt as home with a blank scope. That home render can still throw when commerce.menu
        // is missing, so callers check permissions first.
        try { return view(player, PAGES.contains(page) ? page : "home", 0, "", scope, message); }
        catch (IllegalArgumentException | IndexOutOfBoundsException unavailable) { return view(player, "home", 0, "", "", message); }
    }

    public static void handle(ServerPlayer p, Messages.Request request) {
        // Stays "home" until hub.action parses its page, so earlier failures are refused on the
        // home page.
        String page = "home";
        try {
            ServerPermissions.require(p, "commerce.menu");
            List<String> parts = request.args();
            if (request.action().equals("hub.view")) {
                if (parts.get(0).equals("bank")) { open(p, "bank", ""); return; }
                // The open flag sent below is true only when a container was just closed;
                // otherwise the view goes out as a refresh.
                boolean closed = p.containerMenu != p.inventoryMenu;
                if (closed) p.closeContainer();
                // A non-numeric index throws NumberFormatException, which is an
                // IllegalArgumentException, and a missing argument throws
                // IndexOutOfBoundsException. Both are caught below and shown as a refusal.
                send(p, view(p, parts.get(0), Integer.parseInt(parts.get(1)),
                        parts.size() > 2 ? parts.get(2) : "", parts.size() > 3 ? parts.get(3) : "", ""), closed);
                return;
            }
            if (request.action().equals("hub.nations")) {
                // Always forwarded as nation.view with no arguments. Any runtime failure goes back
                // through NationsNetwork.error with the module diagnostic; it is not logged here.
                try { NationsModule.service(p.server).handle(p, new Messages.Request(request.operation(), "nation.view", List.of()), true); }
                catch (RuntimeException ex) { NationsNetwork.error(p, request.operation(), "Nations indisponible. " + NationsModule.diagnostic(p.server), true); }
                return;
            }
            if (request.action().equals("hub.legacy")) {
                String section = parts.get(0);
                // Liste blanche des sections ouvrables depuis le menu.
                if (!Set.of("Profil", "Citoyens", "Entreprises", "Associés", "Emplois", "Commerces", "Contrats", "Factures",
                        "Propriétés", "Banque", "Mairie", "Élections", "Justice", "Statistiques", "Paramètres", "Diagnostic").contains(section))
                    throw new IllegalArgumentException("Page inconnue");
                Network.open(p, section);
                return;
            }
            if (request.action().equals("hub.hud")) {
                ServerPermissions.require(p, "commerce.hud");
                // Flips the stored flag. Both views send hud = !cpHudHidden, so the HUD shows
                // until this is first toggled.
                p.getPersistentData().putBoolean("cpHudHidden", !p.getPersistentData().getBoolean("cpHudHidden"));
                open(p, "settings", ""); return;
            }
            // Any remaining request must be hub.action with at least a page and an action name.
            if (!request.action().equals("hub.action") || parts.size() < 2) throw new IllegalArgumentException("Requête invalide");
            page = parts.get(0);
            String action = parts.get(1);
            List<String> args = parts.subList(2, parts.size());
            // These four prefixes are handed to their own modules before the arity check, so those
            // modules validate their own arguments. The first argument is reused as the scope of
            // the page sent back.
            if (action.startsWith("line.")) { String result = PowerLineMenu.execute(p, request.operation(), action, args); send(p, view(p, "powerlines", 0, "", args.getFirst(), result), false); return; }
            if (action.startsWith("power.")) { String result = PowerBilling.execute(p, request.operation(), action, args); send(p, view(p, "powercontract", 0, "", args.getFirst(), result), false); return; }
            if (action.equals("craft")) { String result = ProfessionalCrafting.craft(p, request.operation(), args); send(p, view(p, "crafting", 0, "", args.getFirst(), result), false); return; }
            if (action.startsWith("bank.")) { String result = BankingService.execute(p, request.operation(), action, args); send(p, view(p, "bankoffice", 0, "", args.getFirst(), result), false); return; }
            // The bank permission is required before the held note is read.
            if (action.startsWith("note.")) ServerPermissions.require(p, "commerce.bank");
            // Any arguments sent by the client are discarded and replaced with the serial of the
            // note in the main hand. The arity of 1 is therefore always met once a note is held.
            if (action.equals("note.deposit")) {
                String serial = BankNotes.id(p.getMainHandItem());
                if (serial.isBlank()) throw new IllegalArgumentException("Tiens un billet CopainsSociety dans ta main principale.");
                args = List.of(serial);
            }
            // Arguments become the bag serial plus the target vault position packed with
            // BlockPos.asLong. The view's "held" placeholder is never used.
            if (action.equals("bag.deposit")) {
                String serial = BankNotes.bagId(p.getMainHandItem());
                if (serial.isBlank()) throw new IllegalArgumentException("Tiens un sac bancaire scellé dans ta main principale.");
                HitResult hit = p.pick(6d, 0f, false);
                if (!(hit instanceof BlockHitResult block) || !p.level().getBlockState(block.getBlockPos()).is(CommerceBlocks.BANK_VAULT.get()))
                    throw new IllegalArgumentException("Vise un coffre bancaire.");
                args = List.of(serial, Long.toString(block.getBlockPos().asLong()));
            }
            // Arity per action; unknown names, including the view's navigation kinds such as
            // "page" or "legacy", are rejected. Some view entries send fewer values than required:
            // sell carries only "hdv" or "shop" but needs 3; adminbuy and stock carry only the
            // offer id but need 2; pay carries none but needs 2. The client must add the rest.
            int expected = switch (action) {
                case "buy", "adminbuy", "stock", "pay", "give", "take" -> 2;
                case "sell" -> 3; case "job", "cancel", "claim", "counterclose", "note.withdraw", "note.deposit", "card.pin", "vault.release" -> 1;
                case "bag.deposit" -> 2;
                case "reload", "bag.pack", "card.issue", "card.insert", "card.eject" -> 0;
                default -> throw new IllegalArgumentException("Action inconnue");
            };
            if (args.size() != expected) throw new IllegalArgumentException("Nombre d'arguments invalide");
            if (action.startsWith("note.") || action.startsWith("bag.")) ServerPermissions.require(p, "commerce.bank");
            // ATM access is checked for notes, cards and bag packing; vault placement is checked
            // for bag deposits and vault release.
            if (action.startsWith("note.") || action.startsWith("card.") || action.equals("bag.pack")) validateAtm(p);
            if (action.equals("bag.deposit") || action.equals("vault.release")) validateVault(p);
            // Note, card, bag and vault.release actions go to executeNote and every other action
            // to execute. Both receive the request's operation id.
            String result = action.startsWith("note.") || action.startsWith("card.") || action.startsWith("bag.")
                    || action.equals("vault.release")
                    ? CommerceService.get(p.server).executeNote(p, request.operation(), action, args)
                    : CommerceService.get(p.server).execute(p, request.operation(), action, args);
            // The scope is blank here, so market pages re-render unfiltered with the result text
            // as their message.
            send(p, view(p, page, 0, "", "", result), false);
        } catch (IllegalArgumentException | IndexOutOfBoundsException | ArithmeticException error) {
            if (!ServerPermissions.allowed(p, "use") || !ServerPermissions.allowed(p, "commerce.menu"))
                { denied(p, "Permission refusée."); return; }
            send(p, refusalView(p, page, requestScope(request), "Refus : " + error.getMessage()), false);
        } catch (RuntimeException error) {
            CopainMods.LOGGER.error("Transaction CopainMods non confirmée acteur={} opération={}", p.getUUID(), request.operation(), error);
            p.sendSystemMessage(Component.literal("Opération non confirmée. Ne répète pas un achat après une interruption ; consulte le staff."));
        }
    }

    /**
     * Varargs are wrapped with List.of, so entry args are immutable and may not contain null.
     */
    private static Entry entry(String id, String title, String detail, String icon, String action, String... args) {
        return new Entry(id, title, detail, icon, action, List.of(args));
    }

    public static View view(ServerPlayer p, String page, int index, String search, String scope, String message) {
        ServerPermissions.require(p, "commerce.menu");
        // Preconditions: a whitelisted page, index from 0 to 10000, search up to 48 characters and
        // scope up to 200. Anything else throws before any state is read.
        if (!PAGES.contains(page) || index < 0 || index > 10000 || search.length() > 48 || scope.length() > 200)
            throw new IllegalArgumentException("Page invalide");
        CommerceService svc = CommerceService.get(p.server);
        List<Entry> rows = new ArrayList<>();
        String title = switch (page) {
            case "jobs" -> "Les métiers"; case "admin" -> "La réserve administrative";
            case "players" -> "Les boutiques des copains"; case "hdv" -> "L’hôtel des ventes";
            case "deliveries" -> "Mes livraisons"; case "wallet" -> "Mon portefeuille";
            case "bank" -> "Banque des coupaings"; case "bankvault" -> "Coffre fort bancaire";
            case "bankoffice" -> "CopainsBank · Agence"; case "powerlines" -> "CopainPower · Lignes et distribution";
            case "powercontract" -> "CopainPower · Fournisseur et contrat";
            case "crafting" -> "CopainsCraft · Atelier professionnel";
            case "settings" -> "Mes préférences"; default -> "Le rendez-vous des coupaings";
        };
        // Seules les pages du marché chargent l'état partagé ; les autres utilisent un état vide.
        MarketState state = svc.available()
                && Set.of("players", "hdv", "deliveries", "admin", "jobs").contains(page)
                ? svc.state() : new MarketState();
        long now = System.currentTimeMillis(); String actor = p.getStringUUID();
        switch (page) {
            // The action values on this page ("nations", "legacy", "page") name navigation kinds,
            // not hub.action actions. Every legacy section used here is in handle's whitelist.
            case "home" -> {
            rows.add(entry("nations", "Nations et territoires",
                    "Fonder une implantation, gérer les citoyens et consulter les territoires FTB.",
                    "minecraft:filled_map", "nations"));
            rows.add(entry("profile", "Mon profil", "Identité, citoyenneté et arrivée sur le serveur.",
                    "minecraft:player_head", "legacy", "Profil"));
            rows.add(entry("jobs", "Métiers", "Les six métiers progressent ensemble. Choisis ton principal et suis tes quêtes.",
                    "minecraft:iron_pickaxe", "page", "jobs"));
            rows.add(entry("employment", "Emplois", "Entreprises, propositions et contrats de travail.",
                    "minecraft:written_book", "legacy", "Emplois"));
            rows.add(entry("plots", "Parcelles", "Mes liaisons immobilières EstateMod et mes établissements.",
                    "minecraft:grass_block", "legacy", "Propriétés"));
            rows.add(entry("elections", "Élections", "Consulte les candidatures et participe au vote.",
                    "minecraft:lectern", "legacy", "Élections"));
            rows.add(entry("admin", "Shop admin", "Dépannage coûteux, stock global limité. Réassort toutes les 20 minutes.",
                    "minecraft:gold_ingot", "page", "admin"));
            rows.add(entry("players", "Shops joueurs",
                    "Des objets réellement en stock, vendus par les copains. Un comptoir se fabrique avec un tonneau, du papier et de l'or.",
                    "copainmods:shop_counter", "page", "players"));
            rows.add(entry("hdv", "Hôtel des ventes",
                    "Mets un lot en vente pendant 48 heures. Achat au prix fixe, sans taxe cachée.",
                    "minecraft:bell", "page", "hdv"));
            rows.add(entry("wallet", "Mon argent", "Solde unique EvoEconomy et virements entre joueurs.",
                    "minecraft:emerald", "page", "wallet"));
            rows.add(entry("bank", "Distributeur et billets", "Retraits, dépôts et billets sérialisés.",
                    "copainmods:atm", "page", "bank"));
            rows.add(entry("deliveries", "Mes livraisons",
                    "Retire tes achats et tes retours de vente, sans perte si l'inventaire est plein.",
                    "minecraft:chest", "page", "deliveries"));
            rows.add(entry("mairie", "La mairie",
                    svc.mayor(p) ? "Ton mandat est actif. Gère le conseil, les règlements et les projets." :
                            "Maire, conseil municipal, règlements et projets publics.", "minecraft:golden_helmet",
                    "legacy", "Mairie"));
            rows.add(entry("settings", "Préférences", "Afficher ou masquer le HUD. Toutes les commandes ont aussi un accès copainmods:.",
                    "minecraft:comparator", "page", "settings"));
            }
            case "jobs" -> {
                for (String id : List.of("mineur", "bucheron", "fermier", "pecheur", "chasseur", "batisseur")) {
                    JobProgression.Progress progress = JobProgression.progress(state, p.getStringUUID(), id);
                    int level = JobProgression.level(progress.xp());
                    // Days are counted since the epoch in UTC, so daily quests roll over at UTC
                    // midnight. Stored actions count only if their day equals today; otherwise
                    // they are treated as 0.
                    long day = System.currentTimeMillis() / 86_400_000L;
                    long actions = progress.day() == day ? progress.actions() : 0;
                    String description = switch (id) {
                        case "mineur" -> "Extrais des minerais naturels.";
                        case "bucheron" -> "Récolte des bûches naturelles.";
                        case "fermier" -> "Récolte des cultures mûres.";
                        case "pecheur" -> "Pêche à la canne.";
                        case "chasseur" -> "Élimine des monstres.";
                        default -> "Construis à de nouveaux emplacements.";
                    };
                    // Shows the next level's threshold until MAX_LEVEL, then "MAX". Fishermen and
                    // hunters are shown 2 c$ per action; the others 1.
                    String detail = "Niveau " + level + "/100 · " + progress.xp() + " XP"
                            + (level < JobProgression.MAX_LEVEL ? " / " + JobProgression.threshold(level + 1) : " · MAX")
                            + "\n" + description
                            + " " + (id.equals("pecheur") || id.equals("chasseur") ? 2 : 1) + " c$/action.\nQuêtes du jour (UTC) :";
                    // Progress is capped at each goal: 7 actions against a goal of 5 shows "5/5".
                    // Bit i of the quests mask marks quest i as claimed today, so a mask of 0b101
                    // marks quests 0 and 2.
                    for (int i = 0; i < 3; i++) detail += "\n" + Math.min(actions, JobProgression.QUEST_GOALS[i])
                            + "/" + JobProgression.QUEST_GOALS[i] + " actions · +"
                            + JobProgression.QUEST_REWARDS[i] + " c$"
                            + (progress.day() == day && (progress.quests() & (1 << i)) != 0 ? " · reçus" : "");
                    detail += "\nPlafond commun : " + svc.catalog().dailyJobCap() + " c$/jour, quêtes incluses. XP conservée.";
                    String label = CommerceService.JOBS.get(id) + (svc.profession(p).job().equals(id) ? " · PRINCIPAL" : "");
                    rows.add(entry(id, label, detail, switch (id) {
                        case "mineur" -> "minecraft:diamond_pickaxe";
                        case "bucheron" -> "minecraft:iron_axe";
                        case "fermier" -> "minecraft:wheat";
                        case "pecheur" -> "minecraft:fishing_rod";
                        case "chasseur" -> "minecraft:bow";
                        default -> "minecraft:bricks";
                    }, "job", id));
                }
                // Choosing "aucun" through the job action clears the main profession; all six jobs
                // keep progressing.
                rows.add(entry("aucun", "Aucun métier principal",
                        "Les six métiers restent actifs. Choix du principal libre et sans perte.",
                        "minecraft:barrier", "job", "aucun"));
            }
            case "admin" -> {
                // Lets the state apply restocking for the current time before the sold counts are
                // read.
                state.resetStock(now);
                for (CommerceService.AdminOffer o : svc.catalog().offers()) {
                    int left = Math.max(0, o.stock() - state.adminSold.getOrDefault(o.id(), 0));
                    // Sold-out offers get an empty action, so they show but can't be bought. The
                    // restock minutes round the rest of the 20-minute epoch cycle up, minimum 1.
                    // If now % 1,200,000 = 1,170,001, then 29,999 ms remain and (29,999 + 59,999)
                    // / 60,000 = 1 minute; exactly on a boundary it shows 20.
                    rows.add(entry(o.id(), CommerceService.item(o.item()).getDescription().getString(),
                            "Prix : " + o.price() + " crédits par unité\nStock global : " + left + " / " + o.stock()
                                    + "\nRéassort dans " + Math.max(1, (1_200_000 - now % 1_200_000 + 59_999) / 60_000)
                                    + " min.\nLes boutiques joueurs sont généralement plus avantageuses.",
                            o.item(), left > 0 ? "adminbuy" : "", o.id()));
                }
            }
            case "players", "hdv" -> {
                // The player's own counters are listed first, each with a close action keyed by
                // its location key.
                if (page.equals("players")) {
                    for (MarketState.Counter c : state.counters.values())
                        if (c.owner().equals(actor))
                            rows.add(entry(c.key(), "Mon comptoir · " + c.name(),
                                    "Emplacement : " + c.key() + "\nFermer rend le stock à son propriétaire. Le bloc reste récupérable dans le monde.",
                                    "copainmods:shop_counter", "counterclose", c.key()));
                }
                rows.add(entry("new", "Créer une offre",
                        page.equals("hdv")
                                ? "Tiens les objets à vendre. Indique un prix unitaire et une quantité. Le lot entier sera vendu en une fois, pendant 48 heures."
                                : "Vise ton comptoir, tiens les objets à vendre puis indique le prix unitaire et le stock à déposer.",
                        "minecraft:paper", "sell", page.equals("hdv") ? "hdv" : "shop"));
                for (MarketState.Offer o : state.offers.values()) {
                    // The auction house shows only offers without a counter; the player-shop page
                    // shows only counter offers. A non-blank scope narrows the list further to
                    // that one counter key.
                    if (page.equals("hdv") != o.counter().isEmpty() || (!scope.isBlank() && !scope.equals(o.counter()))) continue;
                    boolean mine = o.owner().equals(actor);
                    // Expired offers stay visible to their owner only, so the owner can still
                    // cancel and recover them.
                    if (o.expires() <= now && !mine) continue;
                    String icon = itemIcon(svc, o.item());
                    String detail = "Vendeur : " + o.ownerName() + "\nStock : " + o.stock() + "\nPrix unitaire : " + o.price()
                            + "\n" + (o.counter().isEmpty() ? "Prix du lot : " + MarketState.cost(o.price(), o.stock())
                            + "\nExpire : " + Instant.ofEpochMilli(o.expires()) : "Boutique joueur, stock sans remise à zéro.")
                            + "\nIdentifiant : " + o.id();
                    // Auction lots are bought whole, passing the full stock as the quantity;
                    // counter offers are bought one unit at a time.
                    rows.add(entry(o.id(), svc.decode(o.item(), 1).getHoverName().getString() + (mine ? " · Mon offre" : ""),
                            detail, icon, mine ? "cancel" : "buy", o.id(), o.counter().isEmpty() ? Integer.toString(o.stock()) : "1"));
                    // Owners of a counter offer get an extra restock row, whose id is the offer id
                    // with "stock" appended.
                    if (mine && !o.counter().isEmpty())
                        rows.add(entry(o.id() + "stock", "Réapprovisionner · " + svc.decode(o.item(), 1).getHoverName().getString(),
                                "Vise ton comptoir et tiens exactement le même objet, composants compris.",
                                icon, "stock", o.id()));
                }
            }
            case "deliveries" -> {
                // Lists only parcels owned by the viewing player; claiming goes through the claim
                // action with the parcel id.
                for (MarketState.Parcel d : state.mailbox.values()) if (d.owner().equals(actor))
                    rows.add(entry(d.id(), d.count() + " × " + svc.decode(d.item(), 1).getHoverName().getString(),
                            d.reason() + "\nLe retrait exige le mode survie et assez de place dans ton inventaire.",
                            itemIcon(svc, d.item()), "claim", d.id()));
            }
            case "wallet" -> rows.add(entry("pay", "Envoyer de l’argent",
                    "Un virement réel depuis ton compte EvoEconomy vers un joueur connecté. Montants entiers positifs, aucun découvert.",
                    "minecraft:emerald", "pay"));
            case "bank" -> {
                // Insert or eject is chosen from the card state AtmAccess holds for this player.
                rows.add(entry("card", AtmAccess.hasCard(p) ? "Carte connectée" : "Insérer ma carte",
                        "La carte reste dans ton inventaire ; sa validité et son propriétaire sont vérifiés par le serveur.",
                        "copainmods:bank_card", AtmAccess.hasCard(p) ? "card.eject" : "card.insert"));
                rows.add(entry("issuecard", "Créer / remplacer ma carte",
                        "Gratuit. Les anciennes cartes seront révoquées.", "copainmods:bank_card", "card.issue"));
                rows.add(entry("balance", "Solde disponible : " + (svc.available() ? svc.balance(p) : 0L),
                        "Compte unique EvoEconomy.", "minecraft:emerald", ""));
                // One withdrawal row per value in BankNotes.VALUES, each carrying its value as the
                // single note.withdraw argument.
                for (long value : BankNotes.VALUES) {
                    rows.add(entry("withdraw" + value, "Retirer " + value,
                            "Billet à usage unique · solde EvoEconomy débité immédiatement.",
                            BankNotes.itemId(value), "note.withdraw", Long.toString(value)));
                }
                rows.add(entry("deposit", "Déposer le billet tenu",
                        "Tiens un billet dans ta main principale ; il sera détruit et son numéro définitivement désactivé.",
                        "minecraft:paper", "note.deposit"));
                rows.add(entry("pack", "Sceller les billets dans un sac",
                        "Regroupe jusqu'à 16 billets authentiques de ton inventaire. Le sac scellé pourra être déposé dans ton coffre bancaire.",
                        "copainmods:bank_deposit_bag", "bag.pack"));
            }
            case "bankvault" -> {
                // The reserve is looked up by the viewer's UUID.
                long amount = svc.vaultBalance(actor);
                rows.add(entry("vaultbalance", "Réserve de la banque : " + amount + " C$",
                        "Somme des sacs authentiques déposés dans ce coffre.", "minecraft:gold_ingot", ""));
                rows.add(entry("depositbag", "Déposer le sac tenu",
                        "Le sac sera détruit et son contenu ajouté à la réserve de cette banque.",
                        "copainmods:bank_deposit_bag", "bag.deposit", "held"));
                // Release is offered only when the reserve is positive and the safe registered
                // under this scope belongs to the viewer. The scope is passed as the release
                // argument.
                if (amount > 0 && actor.equals(svc.state().safeOwners.get(scope)))
                    rows.add(entry("releasevault", "Récupérer la réserve",
                            "Transfère toute ta réserve vers ton portefeuille EvoEconomy. Le total conservé ne change pas.",
                            "minecraft:gold_ingot", "vault.release", scope));
            }
            // These pages are built entirely by their modules from the scope.
            case "powerlines" -> rows.addAll(PowerLineMenu.entries(p, scope));
            case "powercontract" -> rows.addAll(PowerBilling.entries(p, scope));
            case "crafting" -> rows.addAll(ProfessionalCrafting.entries(p, scope));
            case "bankoffice" -> {
                // Without a scope no banking device is known, so a placeholder row with no action
                // is shown instead.
                if (!scope.isBlank()) rows.addAll(BankingService.entries(p, scope));
                else rows.add(entry("return", "Rouvre l'appareil bancaire",
                        "La demande a été refusée ou l'appareil n'est plus accessible.", "copainmods:bank_card", ""));
            }
            case "settings" -> rows.add(entry("hud", "HUD des coupaings",
                    "Rôle LuckPerms, argent EvoEconomy, métier, niveau et population. Se masque aussi avec /hud. Il évite le scoreboard vanilla lorsqu’il est déjà utilisé.",
                    "minecraft:comparator", "hud"));
            default -> {}
        }
        // Case-insensitive substring match over title plus detail, lowered with Locale.ROOT so the
        // result does not depend on the server locale.
        String q = search.toLowerCase(Locale.ROOT);
        List<Entry> filtered = q.isBlank() ? rows : rows.stream().filter(e -> (e.title() + " " + e.detail()).toLowerCase(Locale.ROOT).contains(q)).toList();
        // Home puts everything on one page, with a size of at least 1 even when empty; bank pages
        // hold 20 rows and all others 8. With 19 rows and index 2, start = min(19, 16) = 16,
        // showing rows 16 to 18 with more = false. Index 5 clamps start to 19 and gives an empty
        // page instead of throwing.
        int size = page.equals("home") ? Math.max(1, filtered.size()) : page.equals("bank") ? 20 : 8;
        int start = Math.min(filtered.size(), index * size);
        List<Entry> visible = filtered.subList(start, Math.min(filtered.size(), start + size));
        var profession = svc.profession(p);
        // Each rendered view carries a fresh operation id from CommerceOperations.
        return new View(page, title, message, p.getGameProfile().getName(), svc.role(p),
                svc.available() ? svc.balance(p) : 0, CommerceService.JOBS.getOrDefault(profession.job(), "6 métiers actifs"),
                profession.xp(), !p.getPersistentData().getBoolean("cpHudHidden"), svc.mayor(p), svc.available(),
                visible, index, start + size < filtered.size(), scope, CommerceOperations.id().toString());
    }

    private static void validateAtm(ServerPlayer p) {
        AtmAccess.require(p, false);
    }

    private static void validateVault(ServerPlayer p) {
        HitResult hit = p.pick(6d, 0f, false);
        // Two checks: the hit point must be within 6 blocks of the eyes (squared distance 36 or
        // less), and the block must be a bank vault.
        if (!(hit instanceof BlockHitResult block) || block.getLocation().distanceToSqr(p.getEyePosition()) > 36
                || !p.level().getBlockState(block.getBlockPos()).is(CommerceBlocks.BANK_VAULT.get()))
            throw new IllegalArgumentException("Vise un coffre fort bancaire à moins de six blocs.");
    }

    private static String itemIcon(CommerceService service, String item) {
        // Decodes a single unit of the stored item and returns its registry key as text, for
        // example "minecraft:diamond".
        return BuiltInRegistries.ITEM.getKey(service.decode(item, 1).getItem()).toString();
    }

    /**
     * action and args describe what the client sends when the row is chosen; an empty action means
     * the row is informational only.
     */
    public record Entry(String id, String title, String detail, String icon, String action, List<String> args) {}
    /**
     * balance is 0 and available false while the commerce service is unavailable. The _hud view
     * reuses scope for its config JSON and leaves operation blank.
     */
    public record View(String page, String title, String message, String name, String role, long balance, String job, long xp, boolean hud,
                       boolean mayor, boolean available, List<Entry> entries, int index, boolean more, String scope,
                       String operation) {}
    /**
     * open tells the client whether to open the hub screen or only refresh data it already shows.
     */
    public record Payload(String json, boolean open) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("copainmods", "hub"));
        /**
         * The string is written before the boolean and read back in the same order. The
         * 180,000-character limit applies when both writing and reading.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of(
                (buf, payload) -> { buf.writeUtf(payload.json, 180_000); buf.writeBoolean(payload.open); },
                buf -> new Payload(buf.readUtf(180_000), buf.readBoolean()));
        @Override public Type<Payload> type() { return TYPE; }
    }
}
