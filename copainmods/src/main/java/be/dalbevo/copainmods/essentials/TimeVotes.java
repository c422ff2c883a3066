/*
 * Runs a chat vote to switch the world to day or night, with one ballot per running server kept in
 * STATES. A player starts a ballot with /vote day or /vote night, also available under /copain.
 * Others answer yes/no or oui/non, and the clickable buttons in the announcement carry the
 * ballot's UUID so each answer can be matched to it. Every command and the server tick first call
 * advance, which expires a ballot once its deadline passes. finish then applies or rejects the
 * result, clears the ballot and starts a 1200-tick cooldown; close drops the server's state.
 */
package be.dalbevo.copainmods.essentials;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class TimeVotes {
    /**
     * Identity keys give one state per server object. execute creates it on the first command and
     * close removes it, so tick does nothing for a server that has never seen a vote command.
     */
    private static final Map<MinecraftServer, TimeVotes> STATES = new IdentityHashMap<>();
    /**
     * Null when no vote is running; every action checks it before reading id, day or deadline.
     */
    private TimeBallot ballot;
    private UUID id;
    private boolean day;
    /**
     * Server tick at which advance expires the ballot. availableAt is the earliest tick a new
     * ballot may start; it is 0 until a ballot finishes, so the first vote is never delayed.
     */
    private int deadline;
    private int availableAt;

    private static MutableComponent message(String text) {
        return Component.literal("[COPAINS • VOTE] ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE));
    }

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(tree());
        event.getDispatcher().register(Commands.literal("copain").then(tree()));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> tree() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("vote")
                .requires(s -> s.getEntity() instanceof ServerPlayer)
                .executes(c -> execute(c.getSource(), "status", ""));
        // Each word becomes a sub-command. Only yes/no/oui/non also take a ballot id, which the
        // chat buttons pass.
        for (String action : new String[]{"day", "night", "yes", "no", "oui", "non"}) {
            var child = Commands.literal(action).executes(c -> execute(c.getSource(), action, ""));
            if (!action.equals("day") && !action.equals("night")) {
                child.then(Commands.argument("scrutin", StringArgumentType.word()).executes(c -> execute(c.getSource(), action, StringArgumentType.getString(c, "scrutin"))));
            }
            root.then(child);
        }
        return root;
    }

    private static int execute(CommandSourceStack source, String action, String expectedId) throws CommandSyntaxException {
        var player = source.getPlayerOrException();
        // advance runs before the action, so a vote sent after the deadline is refused rather than
        // counted. If it expires a ballot here, the cooldown it arms also blocks an immediate
        // /vote day.
        var state = STATES.computeIfAbsent(player.server, ignored -> new TimeVotes());
        try {
            state.advance(player.server);
            if (action.equals("day") || action.equals("night")) {
                state.start(player, action.equals("day"));
            } else if (action.equals("status")) {
                player.sendSystemMessage(message(state.ballot == null ? "Aucun vote actif. /vote day ou /vote night" : state.progress()));
            } else {
                // An empty id, as in a typed /vote yes, targets whichever ballot is open. A button
                // from an earlier ballot carries an old UUID and is refused.
                if (state.ballot == null || (!expectedId.isEmpty() && !state.id.toString().equals(expectedId))) {
                    throw new IllegalArgumentException("Ce vote n'est plus actif.");
                }
                state.ballot.cast(player.getUUID(), action.equals("yes") || action.equals("oui"));
                player.server.getPlayerList().broadcastSystemMessage(message(player.getGameProfile().getName() + " a voté " + (action.equals("yes") || action.equals("oui") ? "OUI. " : "NON. ") + state.progress()), false);
                // Closes the ballot at once if this vote decided it; finish returns without effect
                // while the result is still OPEN.
                state.finish(player.server);
            }
            return 1;
        } catch (IllegalArgumentException ex) {
            source.sendFailure(message(ex.getMessage()));
            return 0;
        }
    }

    private void start(ServerPlayer player, boolean day) {
        if (ballot != null) {
            throw new IllegalArgumentException("Un vote est déjà en cours. " + progress());
        }
        if (player.server.getTickCount() < availableAt) {
            // Remaining ticks are rounded up to whole seconds: with 21 ticks left, (21 + 19) / 20
            // = 2 s.
            throw new IllegalArgumentException("Patiente encore " + ((availableAt - player.server.getTickCount() + 19) / 20) + " s avant un nouveau vote.");
        }
        // The electorate is fixed to the players online at this moment, passed as a set of UUIDs.
        ballot = new TimeBallot(player.server.getPlayerList().getPlayers().stream().map(Entity::getUUID).collect(Collectors.toSet()));
        this.day = day;
        // id must be set before button builds the click commands below, because each command
        // embeds it.
        id = UUID.randomUUID();
        // 1200 ticks matches the 60 s announced below at 20 ticks per second.
        deadline = player.server.getTickCount() + 1200;
        var announcement = message(player.getGameProfile().getName() + " propose de passer " + (day ? "au jour" : "à la nuit") + ". Durée : 60 s. " + ballot.required() + " OUI requis (moitié des joueurs, arrondie au supérieur).\n");
        announcement.append(button("[ OUI ]", true)).append("   ").append(button("[ NON ]", false));
        player.server.getPlayerList().broadcastSystemMessage(announcement, false);
    }

    private MutableComponent button(String label, boolean yes) {
        return Component.literal(label).withStyle(s -> s.withColor(yes ? ChatFormatting.GREEN : ChatFormatting.RED).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/copain vote " + (yes ? "yes " : "no ") + id)));
    }

    private String progress() {
        return "Pour " + (day ? "le jour" : "la nuit") + " : " + ballot.yes() + "/" + ballot.required() + " OUI • " + ballot.no() + " NON.";
    }

    private void advance(MinecraftServer server) {
        // The >= test still expires the ballot if the exact deadline tick falls between calls.
        if (ballot != null && server.getTickCount() >= deadline) {
            ballot.expire();
            finish(server);
        }
    }

    private void finish(MinecraftServer server) {
        if (ballot == null || ballot.result() == TimeBallot.Result.OPEN) {
            return;
        }
        if (ballot.result() == TimeBallot.Result.PASSED) {
            // The new time is computed once from the overworld clock and written to every level,
            // so all dimensions share it.
            long time = TimeBallot.nextTime(server.overworld().getDayTime(), day);
            for (var level : server.getAllLevels()) {
                level.setDayTime(time);
            }
            server.getPlayerList().broadcastSystemMessage(message("Vote adopté ! " + (day ? "Le jour se lève. " : "La nuit tombe. ") + progress()), false);
        } else {
            server.getPlayerList().broadcastSystemMessage(message("Vote refusé : seuil non atteint. " + progress()), false);
        }
        // Both outcomes clear the ballot and arm the cooldown, so a refused vote waits as long as
        // an adopted one.
        ballot = null;
        availableAt = server.getTickCount() + 1200;
    }

    /**
     * Expires ballots on the server clock even when nobody types a command.
     */
    public static void tick(MinecraftServer server) {
        var state = STATES.get(server);
        if (state != null) {
            state.advance(server);
        }
    }

    public static void close(MinecraftServer server) {
        STATES.remove(server);
    }
}
