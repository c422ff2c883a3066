/*
 * Registers /copainmods:power and, when no such command exists yet, a copainpower alias that
 * redirects to it. The bare command opens the supplier's network page for a player, and reports
 * failure to any other source. The statut sub-command gathers lines from the owners of recorded
 * endpoints and from online players. It sorts them by name and prints a summary line followed by
 * at most 100 lines.
 */
package be.dalbevo.copainmods.power;

import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /copainmods:power opens the supplier's network page; /copainmods:power statut lists every line (level 2). */
public final class PowerCommands {
    public static void register(RegisterCommandsEvent event) {
        var root = event.getDispatcher().register(Commands.literal("copainmods:power")
                .requires(s -> s.hasPermission(2) || s.getEntity() instanceof ServerPlayer && ServerPermissions.allowed(s, "commerce.menu"))
                .executes(c -> open(c.getSource()))
                .then(Commands.literal("statut").requires(s -> s.hasPermission(2)).executes(c -> status(c.getSource()))));
        // The alias reuses the root's requirement and command, so a bare /copainpower acts the
        // same way. The redirect forwards its sub-commands, such as statut.
        if (event.getDispatcher().getRoot().getChild("copainpower") == null)
            event.getDispatcher().register(Commands.literal("copainpower").requires(root.getRequirement()).redirect(root).executes(root.getCommand()));
    }

    private static int open(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // Returns 0 to signal failure to the command dispatcher.
        if (player == null) { source.sendFailure(Component.literal("Commande réservée aux joueurs. Console : /copainmods:power statut")); return 0; }
        // A rejected open is reported using the exception's own message.
        try { CommerceNetwork.open(player, "powerlines", "network"); return 1; }
        catch (IllegalArgumentException ex) { source.sendFailure(Component.literal(ex.getMessage())); return 0; }
    }

    private static int status(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        PowerLines data = PowerLines.get(server);
        // The registry lists lines by owner: owners come from recorded equipment and connected players.
        var owners = new LinkedHashSet<UUID>();
        data.endpoints().forEach(e -> owners.add(e.owner()));
        server.getPlayerList().getPlayers().forEach(p -> owners.add(p.getUUID()));
        var lines = new ArrayList<PowerLines.Line>();
        owners.forEach(owner -> lines.addAll(data.owned(owner)));
        lines.sort(Comparator.comparing(PowerLines.Line::name, String.CASE_INSENSITIVE_ORDER));
        source.sendSuccess(() -> Component.literal("CopainPower : simulation " + (PowerConfig.ENABLED.get() ? "active" : "arrêtée")
                + " · " + PowerGrid.devices(server).size() + " équipement(s) chargé(s) · " + lines.size() + " ligne(s)."), false);
        // For example, 130 lines prints 100 rows plus "… et 30 autre(s).".
        for (PowerLines.Line line : lines.subList(0, Math.min(100, lines.size()))) {
            // The text is built first so the lambda captures a fixed string.
            String text = line.name() + " (" + owner(server, line.owner()) + ") : " + PowerDistribution.status(server, line);
            source.sendSuccess(() -> Component.literal(text), false);
        }
        if (lines.size() > 100) source.sendSuccess(() -> Component.literal("… et " + (lines.size() - 100) + " autre(s)."), false);
        // The command result is the total number of lines, not the number printed.
        return lines.size();
    }

    private static String owner(MinecraftServer server, UUID id) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) return online.getGameProfile().getName();
        // With no profile cache, or no cached profile, this falls back to the first 8 characters
        // of the UUID.
        return server.getProfileCache() == null ? id.toString().substring(0, 8)
                : server.getProfileCache().get(id).map(GameProfile::getName).orElse(id.toString().substring(0, 8));
    }

    private PowerCommands() {}
}
