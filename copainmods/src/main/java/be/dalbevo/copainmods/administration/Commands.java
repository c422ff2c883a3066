/*
 * Builds the whole /copain Brigadier tree when commands are registered. It adds fixed subcommands
 * for help, the menu, diagnostics, administration and storage. It then generates one literal group
 * per first segment of each ActionCatalog id, with a leaf per second segment, and these leaves
 * chain string arguments down to an executor that hands the values to ServerActions.execute. The
 * read-only group and profile views go through show, which prints one page of Network.view rows as
 * chat lines. After registration, French alias literals are grafted onto the final /copain node as
 * redirects.
 */
package be.dalbevo.copainmods.administration;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommerceOperations;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.integration.IntegrationAudit;
import be.dalbevo.copainmods.network.Messages;
import be.dalbevo.copainmods.network.Network;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.io.IOException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class Commands {
    private Commands() {}

    /**
     * Sends a success message that is not broadcast to operators and returns 1, the Brigadier
     * success count, so handlers can return its result directly.
     */
    private static int reply(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Network.view is resolved per player, so console and non-player sources get a message
     * instead. Only the first page is requested (page 0, empty search), and each row prints as
     * "label | id" with its detail on the next line.
     */
    private static int show(CommandSourceStack source, String section) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            return reply(source, "Cette vue privée nécessite un joueur connecté.");
        }
        try {
            Messages.View view = Network.view(player, section, 0, "");
            for (Messages.Row row : view.rows()) {
                reply(source, row.label() + " | " + row.id() + "\n" + row.detail());
            }
            if (view.more()) reply(source, "Suite dans /copain menu. Recherche et pagination disponibles dans l'interface.");
            return 1;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    public static void register(RegisterCommandsEvent event) {
        var root = net.minecraft.commands.Commands.literal("copain")
                .executes(c -> reply(c.getSource(), "CopainMods 0.5.0 — /copain menu, /copain help, /copain integrations, /copain permissions"));
        // Lists only the actions the source may run. An action with id "x.y" and keys [a, b]
        // prints as "/copain x y <a> <b> — title".
        root.then(net.minecraft.commands.Commands.literal("help").executes(c -> {
            reply(c.getSource(), "/copain essentials — homes, téléportations et utilitaires autorisés");
            for (ActionCatalog.Action action : ActionCatalog.all()) {
                if (ServerPermissions.allowed(c.getSource(), action.id())) {
                    reply(c.getSource(), "/copain " + action.id().replace('.', ' ') + " "
                            + String.join(" ", action.keys().stream().map(k -> "<" + k + ">").toList())
                            + " — " + action.title());
                }
            }
            return 1;
        }));
        // requires hides the node from sources that fail the check, so it needs both a player
        // entity and the "use" node.
        root.then(net.minecraft.commands.Commands.literal("menu")
                .requires(s -> s.getEntity() instanceof ServerPlayer && ServerPermissions.allowed(s, "use"))
                .executes(c -> { CommerceNetwork.open(c.getSource().getPlayerOrException(), "home", ""); return 1; }));
        // Has no requires clause, so any source may run it; it concatenates the service,
        // permission and integration diagnostics.
        root.then(net.minecraft.commands.Commands.literal("integrations")
                .executes(c -> reply(c.getSource(), CopainMods.service(c.getSource().getServer()).diagnostic()
                        + "\n" + ServerPermissions.diagnostic() + "\n" + IntegrationAudit.inventory())));
        root.then(net.minecraft.commands.Commands.literal("permissions").executes(c -> {
            reply(c.getSource(), ServerPermissions.diagnostic());
            for (String node : ServerPermissions.nodes()) reply(c.getSource(), node);
            return 1;
        }));
        root.then(net.minecraft.commands.Commands.literal("admin")
                .requires(s -> ServerPermissions.allowed(s, "admin"))
                .executes(c -> {
            // Counts come from one snapshot, so all the figures in the reply describe the same
            // state.
            Domain.State state = CopainMods.service(c.getSource().getServer()).snapshot();
            return reply(c.getSource(), "Schéma " + state.schema + " ; révision " + state.revision
                    + " ; opérations " + state.receipts.size() + " ; citoyens " + state.identities.size()
                    + " ; élections " + state.elections.size() + " ; dossiers " + state.cases.size());
        }));
        root.then(net.minecraft.commands.Commands.literal("audit")
                .requires(s -> ServerPermissions.allowed(s, "audit"))
                .executes(c -> {
            var audit = CopainMods.service(c.getSource().getServer()).snapshot().audit;
            // Skipping size − 20 entries keeps only the last 20: with 35 entries it skips 15, and
            // with 8 it skips 0 because of Math.max.
            audit.stream().skip(Math.max(0, audit.size() - 20)).forEach(entry ->
                    reply(c.getSource(), entry.id() + " " + entry.action() + " acteur=" + entry.actor() + " cible=" + entry.target()));
            return 1;
        }));
        root.then(net.minecraft.commands.Commands.literal("repair")
                .requires(s -> ServerPermissions.allowed(s, "admin"))
                .executes(c -> {
            try {
                // Only checks the loaded state; an IOException from the check becomes the failure
                // text and the handler returns 0.
                CopainMods.service(c.getSource().getServer()).verify();
                return reply(c.getSource(), "Cohérence de l'état chargé vérifiée. Aucune donnée modifiée ; les corruptions disque nécessitent une restauration de sauvegarde.");
            } catch (IOException exception) {
                c.getSource().sendFailure(Component.literal("État invalide : " + exception.getMessage()));
                return 0;
            }
        }));
        root.then(net.minecraft.commands.Commands.literal("storage").then(net.minecraft.commands.Commands.literal("compact")
                .requires(s -> s.getEntity() instanceof ServerPlayer && ServerPermissions.allowed(s, "storage.compact"))
                .executes(c -> {
            ServerPlayer player = c.getSource().getPlayerOrException();
            try {
                // Needs a player because the actor UUID is passed to compact and logged. Both
                // outcomes are logged, and on failure the exception goes to the logger as the
                // throwable.
                CopainMods.service(player.server).compact(player.getUUID());
                CopainMods.LOGGER.info("copainmods action=storage.compact actor={} status=complete", player.getUUID());
                return reply(c.getSource(), "Journal compacté ; archive préalable conservée, reçus et audit préservés.");
            } catch (IOException exception) {
                CopainMods.LOGGER.error("copainmods action=storage.compact actor={} status=failed", player.getUUID(), exception);
                c.getSource().sendFailure(Component.literal("Compaction non confirmée : " + exception.getMessage()));
                return 0;
            }
        })));

        // Insertion order keeps the groups in catalog order, and the key guarantees a single
        // literal per first id segment.
        LinkedHashMap<String, LiteralArgumentBuilder<CommandSourceStack>> groups = new LinkedHashMap<>();
        for (ActionCatalog.Action action : ActionCatalog.all()) {
            // Ids are read as "group.name": parts[0] picks the group and parts[1] the leaf, and
            // any further segments are not used.
            String[] parts = action.id().split("\\.");
            // A group shows the section of its first top-level action (company → Entreprises, not Banque).
            String section = ActionCatalog.all().stream().filter(a -> a.topLevel() && a.id().startsWith(parts[0] + ".")).map(ActionCatalog.Action::section).findFirst().orElse(action.section());
            // computeIfAbsent runs only for the first action of a prefix, so the group's bare and
            // list executors keep the section computed on that iteration.
            var group = groups.computeIfAbsent(parts[0], name -> net.minecraft.commands.Commands.literal(name)
                    .executes(c -> show(c.getSource(), section))
                    .then(net.minecraft.commands.Commands.literal("list")
                            .executes(c -> show(c.getSource(), section))));
            // The leaf checks the generic "use" node and the action's own node, and it also
            // requires a player entity because the executor calls getPlayerOrException.
            var leaf = net.minecraft.commands.Commands.<CommandSourceStack>literal(parts[1])
                    .requires(s -> s.getEntity() instanceof ServerPlayer
                            && ServerPermissions.allowed(s, "use")
                            && ServerPermissions.allowed(s, action.id()));
            // Arguments are chained from the last key backwards; only the last one executes the action.
            ArgumentBuilder<CommandSourceStack, ?> child = leaf;
            // Walking from the last key to the first lets each argument wrap the one after it. For
            // keys [a, b, c], c gets the executor, b.then(c) and a.then(b) follow, and child ends
            // as a.
            for (int index = action.keys().size() - 1; index >= 0; index--) {
                String key = action.keys().get(index);
                var arg = net.minecraft.commands.Commands.argument(key, StringArgumentType.string());
                if (index == action.keys().size() - 1) {
                    arg.executes(c -> {
                        // Values are collected by key name in catalog order, which is the
                        // positional order ServerActions.execute indexes into.
                        List<String> args = action.keys().stream()
                                .map(name -> StringArgumentType.getString(c, name))
                                .toList();
                        // A fresh operation id is made per invocation and echoed in the reply next
                        // to the result UUID.
                        UUID operation = CommerceOperations.id();
                        try {
                            return reply(c.getSource(), "Enregistré : "
                                    + ServerActions.execute(c.getSource().getPlayerOrException(), operation, action.id(), args)
                                    + " ; opération " + operation);
                        } catch (RuntimeException exception) {
                            // Covers both domain refusals and parse errors thrown inside
                            // ServerActions, such as bad UUIDs, numbers or enum names.
                            c.getSource().sendFailure(Component.literal("Refus : " + exception.getMessage()));
                            return 0;
                        }
                    });
                } else arg.then(child);
                // Suggestions are chosen by key name only. StringArgumentType.string() still
                // accepts any quoted or unquoted value, so suggestions do not restrict input.
                arg.suggests((ctx, builder) -> {
                    // The role list depends on the action: company.role offers enum-style names,
                    // and every other role key gets the other list.
                    if (key.equals("role")) for (String role : action.id().equals("company.role")
                            ? List.of("ACCOUNTANT", "EMPLOYEE", "ASSOCIATE") : List.of("adjoint", "conseiller", "trésorier", "retirer")) builder.suggest(StringArgumentType.escapeIfRequired(role));
                    else if (Set.of("citizen", "suspend", "approve").contains(key)) { builder.suggest("true"); builder.suggest("false"); }
                    else if (key.equals("status")) for (Domain.ContractStatus status : Domain.ContractStatus.values()) builder.suggest(status.name());
                    else if (key.equals("deadline")) builder.suggest(StringArgumentType.escapeIfRequired(Instant.now().plusSeconds(604800).toString()));
                    else if (key.equals("type")) for (Domain.EstablishmentType type : Domain.EstablishmentType.values()) builder.suggest(type.name());
                    else if (Set.of("player", "member", "employee", "buyer", "defendant", "judge", "candidate", "successor", "manager").contains(key)) {
                        // Player-typed keys get the UUID of every online player, since
                        // ServerActions parses these arguments as UUIDs rather than names.
                        ctx.getSource().getServer().getPlayerList().getPlayers().forEach(player -> builder.suggest(player.getUUID().toString()));
                    } else if (Set.of("company", "supplier", "customer").contains(key)) {
                        // Company-typed keys suggest every company id in the current snapshot.
                        CopainMods.service(ctx.getSource().getServer()).snapshot().companies.keySet()
                                .forEach(id -> builder.suggest(id.toString()));
                    }
                    return builder.buildFuture();
                });
                // The finished argument becomes the child that the next, earlier key will wrap.
                child = arg;
            }
            leaf.then(child);
            group.then(leaf);
        }
        // Groups are attached after the loop so that each one already holds all of its leaves.
        groups.values().forEach(root::then);
        root.then(net.minecraft.commands.Commands.literal("profile")
                .executes(c -> show(c.getSource(), "Profil")));
        root.then(net.minecraft.commands.Commands.literal("statistics")
                .executes(c -> show(c.getSource(), "Statistiques")));
        // /copain may already exist (the whitelist mixin registers /copain whitelist first): alias the node in the tree.
        event.getDispatcher().register(root);
        CommandNode<CommandSourceStack> registered = event.getDispatcher().getRoot().getChild("copain");
        for (var alias : Map.of("entreprise", "company", "contrat", "contract",
                "mairie", "government", "elections", "election", "emploi", "employment").entrySet()) {
            // Each alias both executes the target's own command and redirects to it, so "/copain
            // entreprise list" parses as "/copain company list".
            CommandNode<CommandSourceStack> target = registered.getChild(alias.getValue());
            registered.addChild(net.minecraft.commands.Commands.<CommandSourceStack>literal(alias.getKey())
                    .executes(target.getCommand()).redirect(target).build());
        }
    }
}
