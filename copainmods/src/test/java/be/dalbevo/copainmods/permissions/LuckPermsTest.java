/*
 * Checks how the HUD and command permissions behave when LuckPermsStandIn is loaded, either as the
 * active permission handler or not. start() gives LuckPermsStandIn an "admin" group of weight 100,
 * clears the shared HUD view, starts a dev host and joins alice. Each test then ticks the host and
 * reads the view the client received from CoupaingsHud.current.
 */
package be.dalbevo.copainmods.permissions;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.client.CoupaingsHud;
import be.dalbevo.copainmods.commerce.CommerceNetwork;

import devhost.DevHost;
import devhost.LuckPermsStandIn;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LuckPerms loaded: the HUD takes its role, colour and weight; permissions pass only through its handler. */
class LuckPermsTest {
    @TempDir Path dir;
    DevHost host;

    DevHost start(boolean active) {
        LuckPermsStandIn.load(active);
        LuckPermsStandIn.group("admin", 100);
        // CoupaingsHud.current is static, so it is cleared before each start and after each test;
        // otherwise a view left from an earlier test could satisfy the assertions.
        CoupaingsHud.current = null;
        host = DevHost.start(dir);
        host.join("alice", false);
        return host;
    }

    @AfterEach void stop() { host.stop(); LuckPermsStandIn.unload(); CoupaingsHud.current = null; }

    @Test void hudShowsTheLuckPermsRoleColourAndWeight() {
        start(true);
        UUID alice = host.player("alice").getUUID();
        LuckPermsStandIn.user(alice, "admin", "&c[Admin] ");
        // 100 ticks give the server time to send a fresh HUD view.
        host.tick(100);
        CommerceNetwork.View hud = CoupaingsHud.current;
        assertNotNull(hud, "no HUD view received");
        assertEquals("[Admin]", hud.role());
        CommerceNetwork.Entry me = hud.entries().stream().filter(e -> e.id().equals(alice.toString())).findFirst().orElseThrow();
        // The entry's first argument is the prefix colour as a signed decimal ARGB int, and the
        // second is the group weight of 100.
        assertEquals(List.of(Integer.toString(0xFFFF5555), "100"), me.args());
        // The &#RRGGBB form gives its colour and leaves no code in the role.
        LuckPermsStandIn.user(alice, "admin", "&#FF8800Admin");
        host.tick(100);
        assertEquals("Admin", CoupaingsHud.current.role());
        // The hex colour gains an opaque alpha, so FF8800 becomes 0xFFFF8800.
        assertEquals(Integer.toString(0xFFFF8800), CoupaingsHud.current.entries().stream().filter(e -> e.id().equals(alice.toString())).findFirst().orElseThrow().args().getFirst());
        // Without a prefix, the role is the primary group's name.
        LuckPermsStandIn.user(alice, "admin", null);
        host.tick(100);
        assertEquals("admin", CoupaingsHud.current.role());
        // With the handler active, alice's help lists the identity register command.
        assertTrue(host.run("alice", "/copain help").stream().anyMatch(line -> line.startsWith("/copain identity register")));
    }

    @Test void luckPermsLoadedButNotTheActiveHandlerRefusesEverything() {
        start(false);
        // With the handler inactive, the same help line is missing.
        assertFalse(host.run("alice", "/copain help").stream().anyMatch(line -> line.startsWith("/copain identity register")));
        host.tick(100);
        assertNull(CoupaingsHud.current, "the HUD needs commerce.menu");
        assertTrue(host.run(null, "/copain permissions").stream().anyMatch(line -> line.contains("BLOQUÉ")));
    }
}
