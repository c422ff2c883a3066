/*
 * Checks what the client receives from the hub on a fresh DevHost where alice is an operator. It
 * covers the home page's tiles, the jobs page and HUD level for seeded progression, and the
 * /copain account reply when the economy is not available. HubViews.all() records every view sent,
 * and last(page) searches them from newest to oldest. seedXp writes a profession and its job
 * progress straight into the ledger, so the tests read saved state without earning XP.
 */
package be.dalbevo.copainmods.commerce;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.client.CoupaingsHud;
import be.dalbevo.copainmods.client.scoreboard.ScoreboardRenderer;
import be.dalbevo.copainmods.testing.BehindAudit;
import be.dalbevo.copainmods.testing.HubViews;

import devhost.DevHost;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hub's views as the client receives them: home tiles, jobs progression, HUD level, the bank section. */
class HubViewsTest {
    @TempDir Path dir;
    DevHost host;
    UUID alice;
    HubViews received;

    @BeforeEach void start() {
        host = DevHost.start(dir);
        host.join("alice", true);
        alice = host.player("alice").getUUID();
        received = HubViews.all();
    }

    /**
     * CoupaingsHud.current is static, so it is reset here to keep one test's HUD out of the next.
     */
    @AfterEach void stop() { received.close(); host.stop(); CoupaingsHud.current = null; }

    CommerceNetwork.View last(String page) { return received.reversed().stream().filter(v -> v.page().equals(page)).findFirst().orElseThrow(); }

    void seedXp(String job, long xp) {
        // The profession record and the JobProgression entry both get the same XP, keyed by
        // alice's UUID string; their other counters start at zero.
        CommerceService.get(host.server).ledger().automatic((next, balances) -> {
            next.professions.put(alice.toString(), new MarketState.Profession(job, xp, 0, 0, 0));
            next.jobProgress.put(JobProgression.key(alice.toString(), job), new JobProgression.Progress(xp, 0, 0, 0));
            return "test";
        });
    }

    @Test void homeSendsEveryTile() {
        host.run("alice", "/menu");
        List<String> titles = last("home").entries().stream().map(CommerceNetwork.Entry::title).toList();
        assertEquals(14, titles.size(), titles::toString);
        assertTrue(titles.containsAll(List.of("La mairie", "Préférences")), titles::toString);
    }

    @Test void jobsPageAndHudShowTheSavedProgression() throws ReflectiveOperationException {
        BehindAudit.enter(host.server);
        seedXp("mineur", 300);
        host.run("alice", "/jobs");
        String miner = last("jobs").entries().stream().filter(e -> e.detail().contains("Extrais des minerais")).findFirst().orElseThrow().detail();
        // 300 XP puts the miner at level 3 of 100, with 840 XP as the bound of that level.
        assertTrue(miner.startsWith("Niveau 3/100 · 300 XP / 840"), miner);
        // The HUD names the same level, with the progress inside it (300 → 840 XP for level 3).
        host.tick(100);
        List<String> drawn = new ArrayList<>();
        // This GuiGraphics over an in-memory 960×540 image records each string it is asked to
        // draw, so the HUD text can be asserted.
        ScoreboardRenderer.render(new GuiGraphics(new BufferedImage(960, 540, BufferedImage.TYPE_INT_ARGB)) {
            @Override public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { drawn.add(text); return x; }
        }, CoupaingsHud.current, false);
        // Inside level 3 the progress reads 0 of 540. Level 3 starts at 300 XP and ends at 840, so
        // 300 - 300 = 0 and 840 - 300 = 540.
        assertTrue(drawn.contains("3 (0/540)"), drawn::toString);
    }

    @Test void bankSectionWithoutTheEconomyAnswersForCompanyMembers() throws ReflectiveOperationException {
        BehindAudit.enter(host.server);
        EconomyStorage.get().balances.put(alice.toString(), 300_000L);
        assertTrue(host.run("alice", "/copain company create \"Acme\" \"Forge\" \"Industrie\" 250000").getFirst().startsWith("Enregistré"));
        // The second start reuses the same directory but skips BehindAudit.enter. Alice is still a
        // company member, yet her account cannot be shown.
        host.stop();
        host = DevHost.start(dir); // back in front of the audit: EvoEconomy refused
        host.join("alice", true);
        List<String> rows = host.run("alice", "/copain account");
        assertFalse(rows.stream().anyMatch(r -> r.startsWith("Refus")), rows::toString);
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("Compte indisponible")), rows::toString);
    }
}
