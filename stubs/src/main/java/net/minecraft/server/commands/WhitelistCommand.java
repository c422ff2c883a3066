// Stand-in for Minecraft's net.minecraft.server.commands.WhitelistCommand: only what CopainMods uses.
package net.minecraft.server.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserWhiteListEntry;

/** Vanilla's /whitelist (on, off, list, reload, add, remove); CopainMods' mixin replaces it. */
public class WhitelistCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("whitelist").requires(source -> source.hasPermission(3))
                .then(Commands.literal("on").executes(c -> reply(c.getSource(), list(c.getSource()), true, "Whitelist is now turned on")))
                .then(Commands.literal("off").executes(c -> reply(c.getSource(), list(c.getSource()), false, "Whitelist is now turned off")))
                .then(Commands.literal("list").executes(c -> {
                    String[] names = list(c.getSource()).getWhiteListNames();
                    c.getSource().sendSuccess(() -> Component.literal(names.length == 0 ? "There are no whitelisted players"
                            : "There are " + names.length + " whitelisted player(s): " + String.join(", ", names)), false);
                    return names.length;
                }))
                .then(Commands.literal("reload").executes(c -> {
                    // No one is kicked here, while Minecraft's reload then kicks online players
                    // who are not on the list.
                    list(c.getSource()).reloadWhiteList();
                    c.getSource().sendSuccess(() -> Component.literal("Reloaded the whitelist"), true);
                    return 1;
                }))
                .then(Commands.literal("add").then(Commands.argument("targets", GameProfileArgument.gameProfile()).executes(c -> {
                    int count = 0;
                    for (GameProfile profile : GameProfileArgument.getGameProfiles(c, "targets")) {
                        if (list(c.getSource()).getWhiteList().isWhiteListed(profile)) continue;
                        list(c.getSource()).getWhiteList().add(new UserWhiteListEntry(profile));
                        c.getSource().sendSuccess(() -> Component.literal("Added " + profile.getName() + " to the whitelist"), true);
                        count++;
                    }
                    if (count == 0) c.getSource().sendFailure(Component.literal("Player is already whitelisted"));
                    return count;
                })))
                .then(Commands.literal("remove").then(Commands.argument("targets", GameProfileArgument.gameProfile()).executes(c -> {
                    int count = 0;
                    for (GameProfile profile : GameProfileArgument.getGameProfiles(c, "targets")) {
                        if (!list(c.getSource()).getWhiteList().isWhiteListed(profile)) continue;
                        // Unlike Minecraft, removing a player does not kick them if they are
                        // online.
                        list(c.getSource()).getWhiteList().remove(profile);
                        c.getSource().sendSuccess(() -> Component.literal("Removed " + profile.getName() + " from the whitelist"), true);
                        count++;
                    }
                    if (count == 0) c.getSource().sendFailure(Component.literal("Player is not whitelisted"));
                    return count;
                }))));
    }

    private static PlayerList list(CommandSourceStack source) { return source.getServer().getPlayerList(); }

    private static int reply(CommandSourceStack source, PlayerList list, boolean enabled, String text) {
        // This succeeds even when the whitelist is already in that state, while Minecraft fails
        // with an already-on or already-off error.
        list.setUsingWhiteList(enabled);
        source.sendSuccess(() -> Component.literal(text), true);
        return 1;
    }
}
