/*
 * Runs /vote day|night on one server with alice, bob and carol online, in ordered tests. With
 * three players, half rounded up means 2 yes votes pass a vote. Both the 60 s voting window and
 * the cooldown are counted in server ticks, 1200 of them. buttons and clicks walk the chat
 * components to pull out the commands behind the clickable yes/no buttons.
 */
package be.dalbevo.copainmods.essentials;

import static org.junit.jupiter.api.Assertions.*;

import devhost.DevHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** /vote day|night with three players online; its 60 s limit and cooldown run on the server's tick count. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TimeVoteTest {
    /**
     * Prefix on every vote reply and broadcast.
     */
    static final String TAG = "[COPAINS • VOTE] ";
    @TempDir static Path dir;
    static DevHost host;

    @BeforeAll static void start() {
        host = DevHost.start(dir);
        host.join("alice", true);
        host.join("bob", false);
        host.join("carol", false);
    }

    @AfterAll static void stop() { host.stop(); }

    /** The commands of the clickable buttons in {@code who}'s newest chat line that has any. */
    static List<String> buttons(String who) {
        List<Component> chat = host.player(who).chat;
        // Walks the chat newest first and stops at the first line holding any click event. Returns
        // an empty list when none does.
        for (int i = chat.size() - 1; i >= 0; i--) {
            List<String> found = new ArrayList<>();
            clicks(chat.get(i), found);
            if (!found.isEmpty()) return found;
        }
        return List.of();
    }

    static void clicks(Component c, List<String> found) {
        // Records the action and value of each click event, depth first through the sibling
        // components.
        if (c.getStyle().getClickEvent() != null) found.add(c.getStyle().getClickEvent().getAction() + " " + c.getStyle().getClickEvent().getValue());
        c.getSiblings().forEach(s -> clicks(s, found));
    }

    @Test @Order(1) void aDayVotePassesAtHalfTheElectorateThroughTheButtons() {
        // 2 × 24000 + 14000 puts the world at night of day 2. A passing day vote moves every level
        // to 3 × 24000 + 1000, the next morning.
        host.server.overworld().setDayTime(2 * 24000 + 14000);
        assertEquals(List.of(TAG + "alice propose de passer au jour. Durée : 60 s. 2 OUI requis (moitié des joueurs, arrondie au supérieur).\n[ OUI ]   [ NON ]"),
                host.run("alice", "/vote day"));
        List<String> clicks = buttons("bob");
        assertEquals(2, clicks.size());
        // Each button runs /copain vote with the 36-character id of this vote. The NON button
        // differs only in "no".
        assertTrue(clicks.get(0).matches("RUN_COMMAND /copain vote yes [0-9a-f-]{36}"), clicks::toString);
        assertEquals(clicks.get(0).replace("yes", "no"), clicks.get(1));
        String yes = clicks.get(0).substring("RUN_COMMAND ".length()), no = clicks.get(1).substring("RUN_COMMAND ".length());
        assertEquals(List.of(TAG + "bob a voté OUI. Pour le jour : 1/2 OUI • 0 NON."), host.run("bob", yes));
        // Casting the same choice twice is refused. A voter may switch, and carol's switch from
        // NON to OUI reaches 2/2, which adopts the vote at once.
        assertEquals(List.of(TAG + "Tu as déjà exprimé ce choix."), host.run("bob", yes));
        assertEquals(List.of(TAG + "carol a voté NON. Pour le jour : 1/2 OUI • 1 NON."), host.run("carol", no));
        assertEquals(List.of(TAG + "carol a voté OUI. Pour le jour : 2/2 OUI • 0 NON.", TAG + "Vote adopté ! Le jour se lève. Pour le jour : 2/2 OUI • 0 NON."),
                host.run("carol", "/vote oui"));
        for (ServerLevel level : host.server.getAllLevels()) assertEquals(3 * 24000 + 1000, level.getDayTime());
        // The old button's id no longer matches an active vote.
        assertEquals(List.of(TAG + "Ce vote n'est plus actif."), host.run("alice", yes));
    }

    @Test @Order(2) void cooldownThenEarlyRejectionByTheElectorateFrozenAtTheStart() {
        // The cooldown runs 60 s after the last vote. 1200 ticks clear it.
        assertEquals(List.of(TAG + "Patiente encore 60 s avant un nouveau vote."), host.run("bob", "/vote night"));
        host.tick(1200);
        host.run("bob", "/copain vote night");
        host.join("dave", false);
        // dave joined after the vote began, so he may not vote. The 2 required stays as fixed at
        // the start with three players.
        assertEquals(List.of(TAG + "Tu n'étais pas connecté au lancement de ce vote."), host.run("dave", "/vote yes"));
        assertEquals(List.of(TAG + "Un vote est déjà en cours. Pour la nuit : 0/2 OUI • 0 NON."), host.run("dave", "/vote day"));
        assertEquals(List.of(TAG + "Pour la nuit : 0/2 OUI • 0 NON."), host.run("alice", "/vote"));
        host.run("alice", "/vote non");
        long before = host.server.overworld().getDayTime();
        // Two NON out of three voters make 2 OUI impossible, so the vote is refused early and the
        // day time is unchanged.
        assertEquals(List.of(TAG + "bob a voté NON. Pour la nuit : 0/2 OUI • 2 NON.", TAG + "Vote refusé : seuil non atteint. Pour la nuit : 0/2 OUI • 2 NON."),
                host.run("bob", "/vote no"));
        assertEquals(before, host.server.overworld().getDayTime());
    }

    @Test @Order(3) void aVoteExpiresAfterSixtySecondsOfTicks() {
        // Clears the cooldown left by the vote refused in the previous test.
        host.tick(1200);
        host.run("alice", "/vote day");
        host.run("alice", "/vote yes");
        // After 1199 ticks the vote is still open. The 1200th tick ends it, and the refusal
        // reaches every player's chat.
        host.tick(1199);
        assertEquals(List.of(TAG + "Pour le jour : 1/2 OUI • 0 NON."), host.run("carol", "/vote"));
        host.tick(1);
        assertEquals(TAG + "Vote refusé : seuil non atteint. Pour le jour : 1/2 OUI • 0 NON.", host.player("carol").chat.getLast().getString());
        assertEquals(List.of(TAG + "Aucun vote actif. /vote day ou /vote night"), host.run("carol", "/vote"));
    }
}
