/*
 * Registers a family of player-only chat commands and routes each one, by its canonical kind, to
 * the commerce, banking, selling and civic services or to a client screen. A static table maps
 * every accepted spelling to the first name of its group. register creates a prefixed command for
 * each spelling and, when the name is free, a bare alias that redirects to it. Both forms call
 * run, which splits the trailing text into words, dispatches on the kind and the first word, and
 * sends the player either the returned message or the message of any exception. The target helper
 * resolves player references shared by several subcommands.
 */
package be.dalbevo.copainmods.commerce;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.government.CivicService;
import be.dalbevo.copainmods.network.Network;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class CommerceCommands {
    /**
     * Insertion order is kept, so commands register in table order; each value is the canonical
     * kind that run switches on.
     */
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();
    static {
        // Each inner list is one group: its first element is the kind, and the other entries are
        // spellings that behave identically. A spelling placed in two groups would end up with the
        // later group's kind.
        for (List<String> group : List.of(List.of("menu", "coupaings"), List.of("society", "societe"),
            List.of("license", "licence"),
            List.of("monney", "eco", "money", "argent", "bal"), List.of("pay", "payer"),
            List.of("jobs", "job", "metier"), List.of("shop", "boutique"), List.of("sell", "vendre"),
            List.of("limite", "limites"), List.of("hdv", "ah"), List.of("maire", "elections"),
            List.of("profil", "profile"), List.of("emplois"), List.of("entreprise"),
            List.of("ecoadmin"), List.of("parcelles"), List.of("livraisons"),
            List.of("banque", "bank", "billets"), List.of("hud"))) {
            // The first name maps to itself, e.g. "eco", "money" and "bal" all map to "monney".
            for (String s : group) ALIASES.put(s, group.getFirst());
        }
    }

    /**
     * Every spelling is registered the same way, so all aliases share one requirement and one
     * entry point into run.
     */
    public static void register(RegisterCommandsEvent event) {
        for (var entry : ALIASES.entrySet()) {
            String name = entry.getKey();
            String kind = entry.getValue();
            // Each spelling gets a namespaced literal, e.g. "copainmods:bal", which runs with
            // empty text when typed alone or with the rest of the line as one greedy string. The
            // requirement rejects non-player sources and checks the menu permission. For the
            // license kind it also checks the bank admin permission, so the command is unavailable
            // without it.
            var root = Commands.literal("copainmods:" + name)
                .requires(source -> source.getEntity() instanceof ServerPlayer
                    && ServerPermissions.allowed(source, "commerce.menu")
                    && (!kind.equals("license") || ServerPermissions.allowed(source, "commerce.bankadmin")))
                .executes(context -> run(context.getSource(), kind, ""))
                .then(Commands.argument("arguments", StringArgumentType.greedyString())
                    .executes(context -> run(context.getSource(), kind,
                        StringArgumentType.getString(context, "arguments"))));
            // The returned node is kept so the bare alias can reuse its requirement and executor.
            LiteralCommandNode<CommandSourceStack> node = event.getDispatcher().register(root);
            // The unprefixed alias is only added when no other command already uses the name.
            if (event.getDispatcher().getRoot().getChild(name) == null) {
                // The redirect forwards any arguments to the prefixed node's children, while
                // executes handles the bare name typed with no arguments.
                event.getDispatcher().register(Commands.literal(name)
                    .requires(node.getRequirement()).redirect(node).executes(node.getCommand()));
            }
        }
    }

    /**
     * Returns the zero-based word at index or throws a usage hint; need(words, 1) is the first
     * argument after the subcommand. run sends the exception message back to the player.
     */
    private static String need(List<String> words, int index) {
        if (words.size() <= index) throw new IllegalArgumentException("Arguments manquants. Consulte /menu ou /copain help.");
        return words.get(index);
    }

    /**
     * Resolves a name to a UUID by trying, in order: the caller's own name or "moi", an online
     * player with that name, a literal UUID string, the server's profile cache, and finally a
     * case-insensitive match on an identity's rpName in the civic snapshot. The first hit wins, so
     * an online name shadows another player's identical rpName; if nothing matches it throws.
     */
    public static UUID target(ServerPlayer player, String name) {
        if (name.equalsIgnoreCase(player.getGameProfile().getName()) || name.equalsIgnoreCase("moi"))
            return player.getUUID();
        ServerPlayer online = player.server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID();
        try {
            // A string that parses as a UUID is returned as it is, without checking that such a
            // player exists.
            return UUID.fromString(name);
        } catch (IllegalArgumentException ignored) {}
        var known = player.server.getProfileCache().get(name);
        if (known.isPresent()) return known.get().getId();
        var state = CopainMods.service(player.server).snapshot();
        return state.identities.values().stream().filter(identity -> identity.rpName().equalsIgnoreCase(name))
            .map(identity -> identity.player()).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Joueur inconnu : utilise son pseudo Minecraft exact ou son UUID."));
    }

    /**
     * Returns 1 on every completed path and 0 when anything throws, including Long.parseLong or
     * Integer.parseInt failures, whose exception text reaches the player. Branches that only open
     * a screen leave result null, so no chat message or HUD refresh follows.
     */
    private static int run(CommandSourceStack source, String kind, String text) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            CommerceService svc = CommerceService.get(player.server);
            // The first parsed word is the subcommand, or empty when no text was typed.
            List<String> words = CommandWords.parse(text);
            String sub = words.isEmpty() ? "" : words.getFirst();
            String result = null;
            switch (kind) {
                case "menu" -> CommerceNetwork.open(player, "home", "");
                case "society" -> Network.open(player, "Entreprises");
                case "license" -> {
                    ServerPermissions.require(player, "commerce.bankadmin");
                    // With no words this returns the usage text as a normal message instead of
                    // failing.
                    if (words.isEmpty()) { result = "/license <donner|retirer|voir> <joueur ou UUID> [banque]. Seule la banque nécessite une licence."; break; }
                    // Accepts exactly an action and a player, optionally followed by banque or
                    // bank in any case; "voir <joueur> bank" passes, while "voir <joueur> shop" or
                    // a lone "voir" is rejected.
                    if (words.size() < 2 || words.size() > 3 || words.size() == 3
                            && !Set.of("banque", "bank").contains(words.get(2).toLowerCase(Locale.ROOT)))
                        throw new IllegalArgumentException("/license <donner|retirer|voir> <joueur> [banque]");
                    // The player is resolved before the action is checked, so an unknown player
                    // fails even when the action word is also invalid.
                    UUID playerId = target(player, words.get(1));
                    result = switch (sub) {
                        case "donner", "attribuer", "give" -> SocietyCompanies.license(player, playerId, true);
                        case "retirer", "revoke" -> SocietyCompanies.license(player, playerId, false);
                        case "voir", "list" -> "Licence bancaire de " + words.get(1) + " : "
                            + (svc.state().banking.licensedPlayer(playerId.toString()) ? "active" : "absente ou retirée");
                        default -> throw new IllegalArgumentException("Action : donner, retirer ou voir.");
                    };
                }
                case "profil" -> Network.open(player, "Profil");
                case "emplois" -> Network.open(player, "Emplois");
                case "parcelles" -> Network.open(player, "Propri\u00e9t\u00e9s");
                case "entreprise" -> Network.open(player, "Entreprises");
                case "ecoadmin" -> { ServerPermissions.require(player, "commerce.admin"); Network.open(player, "Diagnostic"); }
                case "hdv" -> {
                    // Bare /hdv opens the market screen; every other form becomes a service
                    // operation tagged with a fresh time-ordered operation id.
                    if (sub.isEmpty()) { CommerceNetwork.open(player, "hdv", ""); break; }
                    result = switch (sub) {
                        // The trailing "hdv" sets this listing apart from the shop branch, which
                        // passes "shop" to the same sell operation.
                        case "vendre" -> svc.execute(player, CommerceOperations.id(), "sell",
                            List.of(need(words, 1), need(words, 2), "hdv"));
                        // The quantity defaults to "1" when omitted.
                        case "acheter" -> svc.execute(player, CommerceOperations.id(), "buy",
                            List.of(need(words, 1), words.size() > 2 ? words.get(2) : "1"));
                        case "retirer", "annuler" -> svc.execute(player, CommerceOperations.id(), "cancel", List.of(need(words, 1)));
                        case "fermer" -> svc.execute(player, CommerceOperations.id(), "counterclose", List.of(need(words, 1)));
                        case "stock" -> svc.execute(player, CommerceOperations.id(), "stock",
                            List.of(need(words, 1), need(words, 2)));
                        default -> throw new IllegalArgumentException("/hdv vendre <prix unitaire> <quantité> | acheter <id> [quantité] | retirer <id>");
                    };
                }

                case "maire" -> {
                    CivicService civic = CopainMods.service(player.server);
                    Domain.State state = civic.snapshot();
                    // The first election whose finished flag is false counts as the open one; with
                    // several unfinished elections, the pick follows the map's iteration order.
                    var election = state.elections.values().stream()
                        .filter(open -> !open.finished()).findFirst();
                    // Bare /maire and gestion only open screens, so no message or HUD refresh
                    // follows.
                    if (sub.isEmpty()) { Network.open(player, "\u00c9lections"); break; }
                    if (sub.equals("gestion")) { Network.open(player, "Mairie"); break; }
                    if (sub.equals("inscription")) {
                        civic.profile(player.getUUID(), CommerceOperations.id(), player.getGameProfile().getName());
                        result = "Profil citoyen enregistré.";
                    } else if (sub.equals("candidater")) {
                        // candidater and voter both fail with the same message when no unfinished
                        // election exists.
                        Domain.Election e = election.orElseThrow(() -> new IllegalArgumentException("Aucune élection ouverte"));
                        civic.candidate(player.getUUID(), CommerceOperations.id(), e.id(), need(words, 1));
                        result = "Candidature enregistrée.";
                    } else if (sub.equals("voter")) {
                        Domain.Election e = election.orElseThrow(() -> new IllegalArgumentException("Aucune élection ouverte"));
                        // The vote target goes through target, so a name, a UUID or an rpName is
                        // accepted.
                        civic.vote(player.getUUID(), CommerceOperations.id(), e.id(), target(player, need(words, 1)));
                        result = "Vote enregistré.";
                    } else if (sub.equals("ouvrir")) {
                        civic.openElection(player.getUUID(), CommerceOperations.id(), need(words, 1));
                        result = "Élection ouverte.";
                    } else if (sub.equals("conseil")) {
                        civic.appoint(player.getUUID(), CommerceOperations.id(), target(player, need(words, 1)),
                            need(words, 2), need(words, 3));
                        result = "Conseil mis à jour.";
                    } else if (sub.equals("reglement")) {
                        civic.proposeLaw(player.getUUID(), CommerceOperations.id(), need(words, 1), need(words, 2));
                        result = "Règlement proposé au conseil.";
                    } else if (sub.equals("projet")) {
                        // The budget must parse as a long; otherwise the NumberFormatException
                        // message is what the player sees.
                        civic.project(player.getUUID(), CommerceOperations.id(), need(words, 1), need(words, 2),
                            Long.parseLong(need(words, 3)));
                        result = "Projet municipal enregistré.";
                    } else throw new IllegalArgumentException("/maire : élections | gestion | inscription | candidater \"programme\" | voter <candidat> | conseil <joueur> <rôle> \"motif\" | reglement \"titre\" \"texte\" | projet \"titre\" \"description\" <budget>");
                }
                case "shop" -> {
                    // Bare /shop opens the players screen. admin alone opens the admin screen,
                    // admin reload reloads, and any other word after admin is passed to adminbuy
                    // with a default quantity of 1.
                    if (sub.isEmpty()) { CommerceNetwork.open(player, "players", ""); break; }
                    if (sub.equals("admin")) {
                        if (words.size() == 1) { CommerceNetwork.open(player, "admin", ""); break; }
                        if (words.get(1).equals("reload")) result = svc.execute(player, CommerceOperations.id(), "reload", List.of());
                        else result = svc.execute(player, CommerceOperations.id(), "adminbuy",
                            List.of(need(words, 1), words.size() > 2 ? words.get(2) : "1"));
                    } else if (sub.equals("vendre")) result = svc.execute(player, CommerceOperations.id(), "sell",
                        List.of(need(words, 1), need(words, 2), "shop"));
                    else if (sub.equals("acheter")) result = svc.execute(player, CommerceOperations.id(), "buy",
                        List.of(need(words, 1), words.size() > 2 ? words.get(2) : "1"));
                    else if (sub.equals("retirer") || sub.equals("annuler")) result = svc.execute(player, CommerceOperations.id(), "cancel", List.of(need(words, 1)));
                    else if (sub.equals("fermer")) result = svc.execute(player, CommerceOperations.id(), "counterclose", List.of(need(words, 1)));
                    else if (sub.equals("stock")) result = svc.execute(player, CommerceOperations.id(), "stock", List.of(need(words, 1), need(words, 2)));
                    else throw new IllegalArgumentException("/shop vendre <prix unitaire> <quantité> | acheter <id> [quantité] | retirer <id>");
                }
                case "banque" -> {
                    // Subcommands are tried in order; several need the player to look at a block,
                    // which player.pick finds within a reach of 6.
                    if (sub.equals("creer")) result = BankingService.create(player, CommerceOperations.id(), need(words, 1));
                    else if (sub.equals("lier")) result = BankingService.link(player, CommerceOperations.id(), need(words, 1));
                    else if (sub.equals("fermer")) result = BankingService.close(player, CommerceOperations.id(), need(words, 1));
                    else if (sub.equals("compte") || sub.equals("tresorerie")) {
                        String direction = need(words, 1);
                        if (!Set.of("depot", "retrait").contains(direction)) throw new IllegalArgumentException("/banque <compte|tresorerie> <depot|retrait> <montant>");
                        // Only a block hit is accepted, and its position is turned into the key
                        // passed as the first operation argument.
                        if (!(player.pick(6, 1, false) instanceof BlockHitResult block))
                            throw new IllegalArgumentException("Vise le guichet ou le terminal banquier.");
                        // Maps the two words to one of four actions, e.g. tresorerie retrait gives
                        // bank.capitalout.
                        String action = sub.equals("compte")
                            ? direction.equals("depot") ? "bank.deposit" : "bank.withdraw"
                            : direction.equals("depot") ? "bank.capitalin" : "bank.capitalout";
                        result = BankingService.execute(player, CommerceOperations.id(), action,
                            List.of(BankingService.key(player, block.getBlockPos()), need(words, 2)));
                    } else if (sub.equals("montant")) result = BankingService.setAmount(player, CommerceOperations.id(), Long.parseLong(need(words, 1)));
                    else if (sub.equals("pret")) result = BankingService.offer(player, CommerceOperations.id(), need(words, 1), need(words, 2), Long.parseLong(need(words, 3)));
                    else if (sub.equals("rembourser")) {
                        if (!(player.pick(6, 1, false) instanceof BlockHitResult block))
                            throw new IllegalArgumentException("Vise un guichet bancaire.");
                        // The arguments are reordered: word 2 comes before word 1 in the list.
                        result = BankingService.execute(player, CommerceOperations.id(), "bank.loan.repay",
                            List.of(BankingService.key(player, block.getBlockPos()), need(words, 2), need(words, 1)));
                    } else if (sub.equals("licence")) {
                        // Requires exactly licence, an action and one id; any other length fails
                        // with the usage line.
                        if (words.size() != 3 || !Set.of("attribuer", "retirer").contains(words.get(1)))
                            throw new IllegalArgumentException("/banque licence <attribuer|retirer> <UUID société>");
                        result = BankingService.license(player, CommerceOperations.id(), words.get(2), words.get(1).equals("attribuer"));
                    } else if (sub.equals("tarifs")) {
                        // All four rates must parse as int, or the parse exception message is
                        // returned.
                        result = BankingService.configure(player, CommerceOperations.id(), need(words, 1),
                            Integer.parseInt(need(words, 2)), Integer.parseInt(need(words, 3)),
                            Integer.parseInt(need(words, 4)), Integer.parseInt(need(words, 5)));
                    } else if (sub.equals("pinreinitialiser")) {
                        result = BankPins.reset(player, need(words, 1));
                    } else if (sub.isEmpty()) {
                        // Opening the ATM screen also checks that the hit point is within 6 blocks
                        // (36 is 6 squared) and that the block is the ATM block.
                        HitResult hit = player.pick(6, 0, false);
                        if (!(hit instanceof BlockHitResult block) || hit.getLocation().distanceToSqr(player.getEyePosition()) > 36
                            || !player.level().getBlockState(block.getBlockPos()).is(CommerceBlocks.ATM.get()))
                            throw new IllegalArgumentException("Vise un distributeur CopainsSociety.");
                        CommerceNetwork.open(player, "bank", CommerceService.key(player, block.getBlockPos()));
                    } else if (sub.equals("depot")) {
                        // Deposit, withdrawal and packing each check the bank permission before
                        // checking the targeted block.
                        ServerPermissions.require(player, "commerce.bank");
                        HitResult hit = player.pick(6, 0, false);
                        if (!(hit instanceof BlockHitResult block) || !player.level().getBlockState(block.getBlockPos()).is(CommerceBlocks.ATM.get()))
                            throw new IllegalArgumentException("Vise un distributeur CopainsSociety.");
                        ItemStack stack = player.getMainHandItem();
                        // A blank serial means the held stack carries no note id, so the deposit
                        // is refused.
                        String serial = BankNotes.id(stack);
                        if (serial.isBlank()) throw new IllegalArgumentException("Tiens un billet CopainsSociety dans ta main.");
                        if (!BankNotes.id(player.getMainHandItem()).equals(serial)) throw new IllegalArgumentException("Billet invalide.");
                        result = svc.depositNote(player, CommerceOperations.id(), serial);
                    } else if (sub.equals("retrait")) {
                        ServerPermissions.require(player, "commerce.bank");
                        HitResult hit = player.pick(6, 0, false);
                        if (!(hit instanceof BlockHitResult block) || !player.level().getBlockState(block.getBlockPos()).is(CommerceBlocks.ATM.get()))
                            throw new IllegalArgumentException("Vise un distributeur CopainsSociety.");
                        long value = Long.parseLong(need(words, 1));
                        // Only values listed in BankNotes.VALUES are accepted; any other value
                        // fails before the service is called.
                        if (Arrays.stream(BankNotes.VALUES).noneMatch(v -> v == value)) throw new IllegalArgumentException("Coupure indisponible.");
                        result = svc.withdrawNote(player, CommerceOperations.id(), value);
                    } else if (sub.equals("empaqueter")) {
                        ServerPermissions.require(player, "commerce.bank");
                        HitResult hit = player.pick(6, 0, false);
                        if (!(hit instanceof BlockHitResult block) || hit.getLocation().distanceToSqr(player.getEyePosition()) > 36
                            || !player.level().getBlockState(block.getBlockPos()).is(CommerceBlocks.ATM.get()))
                            throw new IllegalArgumentException("Vise un distributeur CopainsSociety.");
                        result = svc.packNotes(player, CommerceOperations.id());
                    } else throw new IllegalArgumentException("/banque [depot | retrait <coupure> | empaqueter]");
                }
                case "monney" -> {
                    // give and take pass the subcommand itself as the operation name. Any other
                    // word, or no word at all, shows the balance and opens the wallet screen.
                    if (sub.equals("give") || sub.equals("take")) result = svc.execute(player, CommerceOperations.id(), sub,
                        List.of(need(words, 1), need(words, 2)));
                    else if (sub.equals("pay") || sub.equals("payer")) result = svc.execute(player, CommerceOperations.id(), "pay",
                        List.of(need(words, 1), need(words, 2)));
                    else {
                        // The balance is sent directly because result stays null on this path, so
                        // no HUD refresh follows.
                        source.sendSuccess(() -> Component.literal("Ton solde EvoEconomy : " + svc.balance(player) + " crédits. /pay <joueur> <montant>"), false);
                        CommerceNetwork.open(player, "wallet", "");
                    }
                }
                // This kind has no subcommand word, so the recipient and the amount are words 0
                // and 1.
                case "pay" -> result = svc.execute(player, CommerceOperations.id(), "pay",
                    List.of(need(words, 0), need(words, 1)));
                case "jobs" -> {
                    if (sub.isEmpty()) { CommerceNetwork.open(player, "jobs", ""); break; }
                    // quitter sends "aucun", choisir takes the job from the next word, and any
                    // other first word is itself used as the job name.
                    result = sub.equals("quitter") ? svc.execute(player, CommerceOperations.id(), "job", List.of("aucun"))
                        : svc.execute(player, CommerceOperations.id(), "job",
                            List.of(sub.equals("choisir") ? need(words, 1) : sub));
                }
                case "sell" -> {
                    // At most a subcommand and one token are allowed.
                    if (words.size() > 2) throw new IllegalArgumentException("/sell <hand|all|confirmer|refuser>");
                    // The second word, if present, is the token that confirmer and refuser pass
                    // on.
                    String token = words.size() == 2 ? words.get(1) : "";
                    if (sub.equals("confirmer")) result = SellService.get(player.server).confirm(player, token);
                    else if (sub.equals("refuser")) result = SellService.get(player.server).cancel(player, token);
                    else if (sub.equals("recharger")) result = SellService.reload(player);
                    else if (sub.equals("catalogue")) result = SellService.get(player.server).exportCatalog(player);
                    else {
                        if (words.size() > 1) throw new IllegalArgumentException("/sell <hand|all>");
                        // Keyword forms pass 0 and any other subcommand is parsed as an int, e.g.
                        // /sell 16 passes 16; the flag is true only for all.
                        SellService.get(player.server).preview(player,
                            Set.of("", "prix", "main", "hand", "all").contains(sub) ? 0 : Integer.parseInt(sub),
                            sub.equals("all"));
                    }
                }
                case "limite" -> result = SellService.get(player.server).limits(player);
                case "livraisons" -> {
                    // Only recuperer takes an argument; any other input opens the deliveries
                    // screen.
                    if (sub.equals("recuperer")) result = svc.execute(player, CommerceOperations.id(), "claim", List.of(need(words, 1)));
                    else CommerceNetwork.open(player, "deliveries", "");
                }
                case "hud" -> {
                    ServerPermissions.require(player, "commerce.hud");
                    // Flips a stored flag; a missing key reads as false, so the first use sets it
                    // to true.
                    player.getPersistentData().putBoolean("cpHudHidden", !player.getPersistentData().getBoolean("cpHudHidden"));
                    CommerceNetwork.hud(player);
                    result = "Affichage du HUD modifié.";
                }
            }
            // Any message from a branch is shown to the player and then the HUD is refreshed.
            if (result != null) {
                String message = result;
                source.sendSuccess(() -> Component.literal(message), false);
                CommerceNetwork.hud(player);
            }
            return 1;
        } catch (Exception ex) {
            // An exception with a null message falls back to a generic text.
            source.sendFailure(Component.literal(ex.getMessage() == null ? "Action impossible pour le moment." : ex.getMessage()));
            return 0;
        }
    }
}
