/*
 * Tests the whitelist bridge end to end by starting a DevHost in a fresh temporary directory, with
 * a config file that turns the bridge on or off, and then acting through three parties: the
 * Guichet site (link, enterCode, rows, bank), players (join) and admins (run). Assertions check
 * the returned message lines, the server's native whitelist and the bridge's WhitelistData.
 * Effects that arrive later are awaited with until, which ticks the host between polls. The admit
 * helper chains linking, the first join, reading the proof code and the second join.
 */
package be.dalbevo.copainmods.whitelist;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.testing.BehindAudit;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import devhost.DevHost;
import devhost.guichet.Guichet;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Discord whitelist bridge against the dev host's guichet (HTTPS on loopback), as players, the site and admins use it. */
class WhitelistBridgeTest {
    /**
     * One Discord id serves alice in every test, so the same string that is passed to link can be
     * compared with the stored Link and with the command outputs.
     */
    private static final String ALICE_DISCORD = "123456789012345678";
    /**
     * JUnit gives each test its own empty directory, so no config or world carries over between
     * tests.
     */
    @TempDir Path dir;
    DevHost host;
    Guichet site;

    /**
     * host is still null when a test fails before start has assigned it, so the null check keeps
     * the stop step from throwing.
     */
    @AfterEach void stop() { if (host != null) host.stop(); }

    private void start(boolean whitelist) throws IOException {
        // The config path sits under the world folder that the host is started on, and it is
        // written before DevHost.start so the flag is already set at startup.
        Path config = dir.resolve("world/serverconfig/copainmods-server.toml");
        // A fresh temporary directory has no world/serverconfig folders, and writeString would
        // fail without them.
        Files.createDirectories(config.getParent());
        Files.writeString(config, "[whitelist]\nenabled = " + whitelist + "\n");
        host = DevHost.start(dir);
        // The site is read only after start; when the bridge is off it is null, as the last but
        // one test asserts.
        site = Guichet.get();
    }

    /** Ticks the server, as the game does 20 times a second, until the bridge's calls (answered on other threads) are applied. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any tick, so one that is already true returns at once;
        // otherwise each pass asserts the deadline, ticks once, then sleeps 5 ms, for at most
        // about 20 seconds.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            host.tick(1);
        }
    }

    /** The site links the account; the first join shows the proof code, typed on the site; returns what the second join got. */
    private List<String> admit(String name, String discord) {
        site.link(name, discord, true);
        // The last line of the first join is expected to hold the proof card.
        String card = host.join(name, false).getLast();
        // The pattern matches codes such as COPAIN-1A2B-3C4D: two groups of four uppercase hex
        // digits.
        Matcher code = Pattern.compile("COPAIN-[0-9A-F]{4}-[0-9A-F]{4}").matcher(card);
        // group() is valid only after a successful find, and the && guarantees that order; the
        // card is printed when the assertion fails.
        assertTrue(code.find() && card.contains("Valable 5 minutes"), card);
        assertEquals(name + " : compte vérifié.", site.enterCode(name, code.group()));
        return host.join(name, false);
    }

    /**
     * The GameProfile is built from the UUID that Guichet.account gives for the name, so the check
     * matches the account the site linked.
     */
    private boolean listed(String name) { return host.server.getPlayerList().getWhiteList().isWhiteListed(new GameProfile(Guichet.account(name), name)); }
    private WhitelistData data() { return WhitelistBridge.get(host.server).data; }

    @Test void loginGateAsksForTheProofCodeThenAdmits() throws Exception {
        start(true);
        String refused = host.join("bob", false).getLast();
        // bob was never linked, so he is refused with the Discord login prompt and is shown no
        // proof code.
        assertTrue(refused.startsWith("disconnected: ◆  ALL THE COUPAING  ◆") && refused.contains("Connecte-toi avec Discord") && !refused.contains("COPAIN-"), refused);
        site.link("alice", ALICE_DISCORD, true);
        // A made-up code is rejected before any real code exists for alice.
        assertEquals("Code invalide ou expiré.", site.enterCode("alice", "COPAIN-0000-0000"));
        List<String> joined = admit("alice", ALICE_DISCORD);
        assertFalse(joined.stream().anyMatch(line -> line.startsWith("disconnected")), joined.toString());
        assertTrue(listed("alice"));
        assertEquals(new WhitelistData.Link("alice", ALICE_DISCORD), data().links.get(Guichet.account("alice")));
        assertEquals(List.of("Minecraft : alice ; Discord : " + ALICE_DISCORD), host.run("alice", "/whitelist statut"));
        // The acknowledgement on the site's row arrives on another thread, so it is polled rather
        // than asserted directly.
        until(() -> site.rows().getFirst().contains("acked=true"));
        assertFalse(listed("bob"));
    }

    @Test void recheckRemovesALostRoleAndPendingAccountsArePreAdmitted() throws Exception {
        start(true);
        admit("alice", ALICE_DISCORD);
        ServerPlayer alice = host.player("alice");
        // dave proves his account but does not come back: the site's pending list has him whitelisted ahead.
        site.link("dave", "223456789012345678", true);
        // This looser pattern accepts any nine non-space characters after COPAIN-, enough to
        // capture the code.
        Matcher code = Pattern.compile("COPAIN-\\S{9}").matcher(host.join("dave", false).getLast());
        assertTrue(code.find());
        site.enterCode("dave", code.group());
        // Both the native whitelist entry and the local link must exist before the test goes on,
        // since they may land on different ticks.
        until(() -> listed("dave") && data().links.containsKey(Guichet.account("dave")));
        until(() -> site.rows().stream().anyMatch(row -> row.startsWith("dave") && row.contains("acked=true")));
        // alice loses the Discord role: the recheck (due at once after /whitelist sync) removes and kicks her.
        site.link("alice", ALICE_DISCORD, false);
        assertTrue(host.run(null, "/whitelist sync").getFirst().startsWith("Revérification planifiée"));
        // The UUID was captured while alice was online, because getPlayer returns null once she is
        // removed.
        until(() -> host.server.getPlayerList().getPlayer(alice.getUUID()) == null);
        // The kick reason is read from the ServerPlayer object kept earlier, whose connection
        // outlives the player's removal from the list.
        assertTrue(alice.connection.getConnection().getDisconnectReason().getString().startsWith("Ton accès Discord a été retiré"));
        assertFalse(listed("alice"));
        assertFalse(data().links.containsKey(alice.getUUID()));
        assertTrue(listed("dave"));
    }

    @Test void whitelistCommandsGoThroughTheSite() throws Exception {
        start(true);
        admit("alice", ALICE_DISCORD);
        UUID alice = host.player("alice").getUUID();
        assertTrue(host.run(null, "/whitelist").getFirst().startsWith("Whitelist des copains"));
        assertTrue(host.run(null, "/whitelist site").getFirst().startsWith("Relie Discord et Minecraft : https://"));
        assertTrue(host.run(null, "/whitelist statut").getFirst().startsWith("Whitelist Discord : active ; 1 liaison(s) locale(s)"));
        assertEquals(List.of(alice + " ↔ Discord " + ALICE_DISCORD), host.run(null, "/whitelist discord ALICE"));
        assertEquals(List.of("Whitelist : alice"), host.run(null, "/whitelist list"));
        // The same command run as alice must not return the list.
        assertFalse(host.run("alice", "/whitelist list").getFirst().startsWith("Whitelist :"));
        // Turning the whitelist off is refused while whitelist.enabled is set, and the next line
        // confirms it stays in use.
        assertTrue(host.run(null, "/whitelist off").getFirst().startsWith("Désactiver d'abord whitelist.enabled"));
        assertTrue(host.server.getPlayerList().isUsingWhitelist());
        assertEquals(List.of("Liste native rechargée ; contrôle Discord conservé."), host.run(null, "/whitelist reload"));
        // remove blocks the account on the site: access is withdrawn at once and the player kicked; add unblocks it.
        List<String> removed = host.run(null, "/whitelist remove alice");
        until(() -> removed.size() == 2);
        assertEquals("alice : accès retiré ou rôle Discord absent", removed.get(1));
        assertNull(host.server.getPlayerList().getPlayer(alice));
        assertFalse(listed("alice"));
        assertTrue(site.rows().getFirst().contains("blocked=true"));
        // After removal, a new join falls back to the Discord login prompt.
        assertTrue(host.join("alice", false).getLast().contains("Connecte-toi avec Discord"));
        List<String> added = host.run(null, "/whitelist add alice");
        until(() -> added.size() == 2);
        assertEquals("alice : accès confirmé", added.get(1));
        assertTrue(listed("alice"));
        assertEquals(List.of("Whitelist activée."), host.run(null, "/whitelist on"));
    }

    @Test void withoutTheBridgeTheCommandsKeepTheVanillaList() throws Exception {
        // With the bridge off, the commands below answer as the plain vanilla list does.
        start(false);
        assertNull(site);
        host.join("bob", false);
        assertEquals(List.of("Pont Discord désactivé."), host.run(null, "/whitelist statut"));
        assertEquals(List.of("Whitelist activée."), host.run(null, "/whitelist on"));
        assertEquals(List.of("Whitelist : add effectué."), host.run(null, "/whitelist add bob"));
        assertEquals(List.of("Whitelist : bob"), host.run(null, "/whitelist list"));
        ServerPlayer bob = host.player("bob");
        host.run(null, "/whitelist remove bob");
        // Removing an online player from the native list kicks him with this reason.
        assertEquals("Accès whitelist retiré.", bob.connection.getConnection().getDisconnectReason().getString());
        assertEquals(List.of("Whitelist désactivée."), host.run(null, "/whitelist off"));
        assertFalse(host.server.getPlayerList().isUsingWhitelist());
    }

    @Test void bankSnapshotsReachTheSite() throws Exception {
        start(true);
        // The audited commerce and company services must be in place before alice is admitted, so
        // that her bank data can reach the site.
        BehindAudit.enter(host.server);
        admit("alice", ALICE_DISCORD);
        // Balances are keyed by the account UUID as a string, so 1_234L shows up as "1234" in the
        // snapshot below, with a reserve of "0".
        EconomyStorage.get().balances.put(Guichet.account("alice").toString(), 1_234L);
        // The snapshot is pushed to the site later, so the test polls until bank returns a value
        // instead of null.
        until(() -> site.bank("alice") != null);
        JsonObject snapshot = site.bank("alice");
        assertEquals("alice", snapshot.get("name").getAsString());
        assertEquals("1234", snapshot.get("balance").getAsString());
        assertEquals("0", snapshot.get("reserve").getAsString());
        assertTrue(snapshot.get("transactions").isJsonArray() && snapshot.get("bankAccounts").isJsonArray());
    }
}
