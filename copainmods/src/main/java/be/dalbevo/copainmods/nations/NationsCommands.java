/*
 * Registers the player nation commands and the admin diagnostics. Player subcommands become
 * Messages.Request objects with a fresh token and are passed to the nations service. Admin
 * subcommands print module state, look up an operation asynchronously, or inspect the land under
 * the calling player.
 */
package be.dalbevo.copainmods.nations;

import be.dalbevo.copainmods.network.Messages;
import be.dalbevo.copainmods.permissions.ServerPermissions;
import be.dalbevo.copainmods.territories.TerritoryIntegrations;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class NationsCommands {
    private NationsCommands() {}
    public static void register(RegisterCommandsEvent event) {
        // The root requires a player entity and nations.use. Used bare, it opens the nation view.
        // create and creer start a nation, citoyens and members list citizens, and territoires,
        // territories and list show territories.
        var root = event.getDispatcher().register(Commands.literal("copainmods:nation")
            .requires(s -> s.getEntity() instanceof ServerPlayer && ServerPermissions.allowed(s, "nations.use"))
            .executes(c -> open(c.getSource(), false)).then(Commands.literal("create").executes(c -> open(c.getSource(), true)))
            .then(Commands.literal("creer").executes(c -> open(c.getSource(), true))).then(Commands.literal("citoyens").executes(c -> members(c.getSource())))
            .then(Commands.literal("members").executes(c -> members(c.getSource()))).then(Commands.literal("territoires").executes(c -> territories(c.getSource())))
            .then(Commands.literal("territories").executes(c -> territories(c.getSource()))).then(Commands.literal("list").executes(c -> territories(c.getSource()))));
        // An alias is added only when no command already owns that name, so another mod's command
        // of the same name keeps working. Each alias copies the root's requirement and bare action
        // and redirects its subcommands to the root.
        for (var alias : new String[]{"nation","city","country","territory"}) if (event.getDispatcher().getRoot().getChild(alias) == null)
            event.getDispatcher().register(Commands.literal(alias).requires(root.getRequirement()).redirect(root).executes(root.getCommand()));
        // The admin tree is registered under both names, and only the admin literal requires the
        // admin permission. Used bare, it prints the service diagnostics and one line per
        // civilization tier from the live config. An invalid config is reported as a failure
        // rather than thrown.
        for (var admin : new String[]{"copainnations","copainterritories"}) event.getDispatcher().register(Commands.literal(admin)
            .then(Commands.literal("admin").requires(s -> ServerPermissions.allowed(s, "admin"))
                .then(Commands.literal("operation").then(Commands.argument("reference", UuidArgument.uuid()).executes(c -> {
                    var source = c.getSource(); var server = source.getServer();
                    // The lookup completes outside this command call, so the handler moves back
                    // onto the server thread before it touches the source.
                    NationsModule.operationDiagnostic(server, UuidArgument.getUuid(c,"reference")).whenComplete((message, failure) -> server.execute(() -> {
                        // Resolve the live session at delivery time: disconnect or OP
                        // revocation while the read was in flight must drop the result.
                        if (!ServerPermissions.allowed(source, "admin")) return;
                        if (source.getPlayer() != null && source.getPlayer().hasDisconnected()) return;
                        if (failure == null) source.sendSuccess(() -> Component.literal(message), false);
                        else source.sendFailure(Component.literal("Diagnostic indisponible ou référence inconnue. Aucune donnée modifiée."));
                    }));
                    // Reports success as soon as the lookup starts. The outcome reaches the caller
                    // later, or not at all.
                    return 1;
                })))
                .then(Commands.literal("terrain").executes(c -> {
                    CommandSourceStack source = c.getSource(); ServerPlayer player = source.getPlayer();
                    // Sources without a player are refused, since the inspection is done for a
                    // player.
                    if (player == null) { source.sendFailure(Component.literal("Ce diagnostic nécessite un joueur présent sur le terrain.")); return 0; }
                    source.sendSuccess(() -> Component.literal(TerritoryIntegrations.inspect(player)), false); return 1;
                }))
            .executes(c -> { var s=c.getSource(); s.sendSuccess(()->Component.literal("CopainNations / CopainTerritories — diagnostic des services."),false); s.sendSuccess(()->Component.literal(NationsModule.diagnostic(s.getServer())),false); s.sendSuccess(()->Component.literal(TerritoryIntegrations.diagnostic()),false); try { ProgressionPolicy policy=NationsConfig.policy(); for (CivilizationTier tier : CivilizationTier.values()) { var rule=policy.rule(tier); s.sendSuccess(()->Component.literal(tier.label()+" : "+rule.population()+" citoyens, "+rule.chunks()+" chunks, frais "+rule.fee()+" C$, capacité "+rule.claimLimit()+" chunks."),false); } return 1; } catch (IllegalArgumentException ex) { s.sendFailure(Component.literal("Configuration Nations invalide : "+ex.getMessage())); return 0; } })));
    }
    /**
     * Sends a view or creation request under a one-off token. If the service throws, the player
     * receives an error on that same token with the module diagnostic appended. Returns 0 only
     * when there is no player.
     */
    private static int open(CommandSourceStack source, boolean create) {
        var player = source.getPlayer(); if (player == null) return 0; UUID token = UUID.randomUUID();
        try { NationsModule.service(player.server).handle(player, new Messages.Request(token, create ? "nation.new" : "nation.view", List.of()), true); }
        catch (RuntimeException ex) { NationsNetwork.error(player, token, "Nations indisponible. "+NationsModule.diagnostic(player.server), true); }
        return 1;
    }
    /**
     * Same pattern as open, applied to the territory list request.
     */
    private static int territories(CommandSourceStack source) {
        var player = source.getPlayer(); if (player == null) return 0; UUID token = UUID.randomUUID();
        try { NationsModule.service(player.server).handle(player, new Messages.Request(token, "nation.territories", List.of()), true); }
        catch (RuntimeException ex) { NationsNetwork.error(player, token, "Territoires indisponibles. "+NationsModule.diagnostic(player.server), true); }
        return 1;
    }
    /**
     * Same pattern as open, applied to the citizen list request.
     */
    private static int members(CommandSourceStack source) {
        var player = source.getPlayer(); if (player == null) return 0; UUID token = UUID.randomUUID();
        try { NationsModule.service(player.server).handle(player, new Messages.Request(token, "nation.members", List.of()), true); }
        catch (RuntimeException ex) { NationsNetwork.error(player, token, "Citoyenneté indisponible. "+NationsModule.diagnostic(player.server), true); }
        return 1;
    }
}
