/*
 * Builds the whitelist command tree and registers it under three roots, with a permission check on
 * the root and on each administrative subcommand. The read-only subcommands report either the
 * bridge's local link map or the native whitelist. The on, off, reload, add and remove subcommands
 * act on the server's native list. When a bridge is present, add and remove pass each profile to
 * the bridge, wait for its decision without blocking, then apply that decision on the server
 * thread, and off is refused. Without a bridge, add and remove edit the native list directly and
 * disconnect players who lose access.
 */
package be.dalbevo.copainmods.whitelist;

import be.dalbevo.copainmods.permissions.ServerPermissions;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserWhiteListEntry;
import net.minecraft.world.entity.Entity;

public final class WhitelistCommands {

    private WhitelistCommands() {
    }

    /**
     * Needs the specific "whitelist.<permission>" node. A source with an entity, such as a player,
     * also needs "whitelist.use", while a source without an entity, such as the console, needs
     * only the specific node. Example: a player running sync needs both whitelist.sync and
     * whitelist.use.
     */
    private static boolean allowed(CommandSourceStack source, String permission) {
        return ServerPermissions.allowed(source, "whitelist." + permission)
                && (source.getEntity() == null
                || ServerPermissions.allowed(source, "whitelist.use"));
    }

    /**
     * Sends the text as success feedback; false keeps it from being broadcast to other operators.
     * Returns 1, the value Brigadier counts as one success.
     */
    private static int reply(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Each call builds new nodes for the given root literal, so each registration in register gets
     * its own copy of the tree.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> tree(String literal) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(literal)
                .requires(source -> allowed(source, "use"))
                .executes(context -> reply(context.getSource(),
                        "Whitelist des copains — https://liaison.serveur.example\n"
                                + "/whitelist site, statut, on, off, list, add, remove, reload, sync, discord"));

        root.then(Commands.literal("site").executes(context -> reply(context.getSource(),
                "Relie Discord et Minecraft : https://liaison.serveur.example")));

        // A player gets their own link, looked up by UUID. Any source without a player entity gets
        // the bridge's overall status instead.
        root.then(Commands.literal("statut").executes(context -> {
            WhitelistBridge bridge = WhitelistBridge.get(context.getSource().getServer());
            Entity entity = context.getSource().getEntity();
            if (entity instanceof ServerPlayer player) {
                // A disabled (null) bridge is handled like a missing link, so the player still
                // gets the "no local link" message rather than a failure.
                WhitelistData.Link link = bridge == null
                        ? null
                        : bridge.data.links.get(player.getUUID());
                return reply(context.getSource(), link == null
                        ? "Aucune liaison locale. Rendez-vous sur https://liaison.serveur.example"
                        : "Minecraft : " + player.getGameProfile().getName()
                        + " ; Discord : " + link.discordId());
            }
            return reply(context.getSource(), bridge == null
                    ? "Pont Discord désactivé."
                    : bridge.status());
        }));

        root.then(Commands.literal("sync")
                .requires(source -> allowed(source, "sync"))
                .executes(context -> {
                    WhitelistBridge bridge = WhitelistBridge.get(context.getSource().getServer());
                    if (bridge == null) {
                        return reply(context.getSource(), "Pont Discord désactivé.");
                    }
                    // The reply is sent as soon as sync() returns; this command does not wait for
                    // or report any per-profile result.
                    bridge.sync();
                    return reply(context.getSource(),
                            "Revérification planifiée : un profil par seconde, autorisations Discord contrôlées à chaque connexion.");
                }));

        root.then(Commands.literal("discord")
                .requires(source -> allowed(source, "inspect"))
                .then(Commands.argument("joueur", StringArgumentType.word())
                        .executes(context -> {
                            WhitelistBridge bridge = WhitelistBridge.get(context.getSource().getServer());
                            if (bridge == null) {
                                return reply(context.getSource(), "Pont Discord désactivé.");
                            }
                            String name = StringArgumentType.getString(context, "joueur");
                            // This is a linear, case-insensitive search over the local link map by
                            // stored name, not a lookup by UUID. Because the map keeps insertion
                            // order, if two UUIDs share a name, the one inserted first wins. The
                            // reply has the form "<uuid> ↔ Discord <id>".
                            Optional<Map.Entry<UUID, WhitelistData.Link>> link = bridge.data.links.entrySet()
                                    .stream()
                                    .filter(entry -> entry.getValue().name().equalsIgnoreCase(name))
                                    .findFirst();
                            return reply(context.getSource(), link
                                    .map(entry -> entry.getKey() + " ↔ Discord " + entry.getValue().discordId())
                                    .orElse("Aucune liaison locale connue pour ce joueur."));
                        })));

        // Joins the native whitelist names with ", ". An empty list produces just the "Whitelist :
        // " prefix.
        root.then(Commands.literal("list")
                .requires(source -> allowed(source, "list"))
                .executes(context -> reply(context.getSource(), "Whitelist : "
                        + String.join(", ", context.getSource().getServer().getPlayerList().getWhiteListNames()))));

        root.then(Commands.literal("on")
                .requires(source -> allowed(source, "enable"))
                .executes(context -> {
                    context.getSource().getServer().getPlayerList().setUsingWhiteList(true);
                    return reply(context.getSource(), "Whitelist activée.");
                }));

        root.then(Commands.literal("off")
                .requires(source -> allowed(source, "disable"))
                .executes(context -> {
                    // While a bridge exists, off fails and returns 0, telling the user to change
                    // the configuration and restart. The native whitelist flag is cleared only
                    // when there is no bridge.
                    if (WhitelistBridge.get(context.getSource().getServer()) != null) {
                        context.getSource().sendFailure(Component.literal(
                                "Désactiver d'abord whitelist.enabled dans la configuration et redémarrer : le rôle Discord reste obligatoire tant que le pont est actif."));
                        return 0;
                    }
                    context.getSource().getServer().getPlayerList().setUsingWhiteList(false);
                    return reply(context.getSource(), "Whitelist désactivée.");
                }));

        root.then(Commands.literal("reload")
                .requires(source -> allowed(source, "reload"))
                .executes(context -> {
                    // Rereads the native list first, then, if a bridge is present, runs the same
                    // sync as /whitelist sync.
                    context.getSource().getServer().getPlayerList().reloadWhiteList();
                    WhitelistBridge bridge = WhitelistBridge.get(context.getSource().getServer());
                    if (bridge != null) {
                        bridge.sync();
                    }
                    return reply(context.getSource(),
                            "Liste native rechargée ; contrôle Discord conservé.");
                }));

        // add and remove share one builder. Each lambda captures its own action, which selects the
        // permission node (whitelist.add or whitelist.remove) and the branch taken below.
        for (String action : Arrays.asList("add", "remove")) {
            root.then(Commands.literal(action)
                    .requires(source -> allowed(source, action))
                    .then(Commands.argument("joueurs", GameProfileArgument.gameProfile())
                            .executes(context -> {
                                MinecraftServer server = context.getSource().getServer();
                                WhitelistBridge bridge = WhitelistBridge.get(server);
                                // With the Discord bridge active, changes go through the remote service.
                                if (bridge != null) {
                                    CommandSourceStack source = context.getSource();
                                    // Any source without an entity is recorded as "console";
                                    // otherwise the actor is the entity's UUID string.
                                    String actor = source.getEntity() == null
                                            ? "console"
                                            : source.getEntity().getUUID().toString();
                                    for (GameProfile profile : GameProfileArgument
                                            .getGameProfiles(context, "joueurs")) {
                                        // blocked is true only for remove. The future may complete
                                        // on another thread, so server.execute moves apply and the
                                        // reply back onto the server thread before they touch game
                                        // state.
                                        bridge.setBlocked(profile, action.equals("remove"), actor)
                                                .whenComplete((decision, error) -> server.execute(() -> {
                                                    // On failure, nothing is applied and the native list
                                                    // stays as it was for this profile.
                                                    if (error != null) {
                                                        source.sendFailure(Component.literal(
                                                                "Opération refusée ou service indisponible. Le compte doit déjà posséder une liaison Discord vérifiée."));
                                                        return;
                                                    }
                                                    bridge.apply(profile, decision);
                                                    reply(source, profile.getName() + " : "
                                                            + (decision.allowed()
                                                            ? "accès confirmé"
                                                            : "accès retiré ou rôle Discord absent"));
                                                }));
                                    }
                                    // Returns success at once, before any future completes. The
                                    // per-profile outcomes arrive later through the callbacks
                                    // above.
                                    return reply(source,
                                            "Vérification Discord en cours. /whitelist add réactive seulement une liaison déjà vérifiée ; il ne contourne pas le rôle requis.");
                                }
                                for (GameProfile profile : GameProfileArgument
                                        .getGameProfiles(context, "joueurs")) {
                                    if (action.equals("add")) {
                                        server.getPlayerList()
                                                .getWhiteList()
                                                .add(new UserWhiteListEntry(profile));
                                    } else {
                                        server.getPlayerList()
                                                .getWhiteList()
                                                .remove(profile);
                                        // Removing an entry does not disconnect anyone by itself.
                                        // An online player is kicked only when the whitelist is
                                        // enforced and isWhiteListed, checked again after the
                                        // removal, returns false. When the whitelist is off, the
                                        // player stays connected.
                                        ServerPlayer player = server.getPlayerList()
                                                .getPlayer(profile.getId());
                                        if (player != null
                                                && server.getPlayerList().isUsingWhitelist()
                                                && !server.getPlayerList()
                                                .isWhiteListed(profile)) {
                                            player.connection.disconnect(Component.literal(
                                                    "Accès whitelist retiré."));
                                        }
                                    }
                                }
                                // One summary reply naming the action, sent whatever the number of
                                // profiles.
                                return reply(context.getSource(),
                                        "Whitelist : " + action + " effectué.");
                            })));
        }
        return root;
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The same tree is reachable as /whitelist, as /copain whitelist, and under the namespaced
        // literal copainmods:whitelist.
        dispatcher.register(tree("whitelist"));
        dispatcher.register(Commands.literal("copain").then(tree("whitelist")));
        dispatcher.register(tree("copainmods:whitelist"));
    }
}
