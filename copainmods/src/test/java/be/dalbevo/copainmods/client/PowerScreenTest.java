/*
 * Places a home power terminal, uses it and checks the device screen on the client against the
 * block entity on the server. Button clicks go to the server and come back as updated screen text
 * or as an action-bar message. The container-menu checks show whether the server still has the
 * device menu open.
 */
package be.dalbevo.copainmods.client;

import static be.dalbevo.copainmods.client.HubScreenTest.shown;
import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.power.PowerDevice;

import devhost.ClientVerbs;
import devhost.DevHost;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A power device's menu, opened by using the block, shown by the screen registered for its menu type. */
class PowerScreenTest {
    @TempDir Path dir;
    DevHost host;

    @AfterEach void stop() { host.stop(); }

    @Test void deviceScreenShowsTheMenuDataAndSendsItsButtons() {
        host = DevHost.start(dir);
        host.join("alice", false);
        var alice = host.player("alice");
        host.tp("alice", 0.5, 64, 0.5);
        host.place("alice", "copainmods:power_terminal_home", 0, 64, 2);
        host.use("alice", 0, 64, 2);
        host.tick(1);
        // A newly placed terminal reports an isolated network.
        assertTrue(shown().startsWith("PowerScreen") && shown().contains("| Réseau isolé |"), shown());
        ClientVerbs.click(host, "Marche / arrêt");
        host.tick(1);
        // The on/off button clears the block entity's enabled flag, and the screen then reports
        // the circuit as cut.
        assertFalse(((PowerDevice) host.server.overworld().getBlockEntity(new BlockPos(0, 64, 2))).enabled());
        assertTrue(shown().contains("| Circuit coupé |"), shown());
        // This button leaves the device menu for a hub page, and the server puts the player back
        // on the inventory menu.
        ClientVerbs.click(host, "Raccordement");
        assertTrue(shown().startsWith("HubScreen") && shown().contains("CopainPower · Lignes et distribution"), shown());
        assertSame(alice.inventoryMenu, alice.containerMenu);
        ClientVerbs.esc(host);
        host.use("alice", 0, 64, 2);
        host.tick(1);
        assertNotSame(alice.inventoryMenu, alice.containerMenu);
        // Closing from the screen also closes the reopened menu on the server.
        ClientVerbs.click(host, "Fermer");
        host.tick(1);
        assertSame(alice.inventoryMenu, alice.containerMenu);
    }

    @Test void settingsAndMetersFromAfarAnswerInTheActionBar() {
        host = DevHost.start(dir);
        host.join("alice", false);
        host.place("alice", "copainmods:power_terminal_home", 0, 64, 2);
        // At z = 9.5 the player is 7.5 blocks from the terminal, beyond the six-block limit in the
        // message.
        host.tp("alice", 0.5, 64, 9.5);
        for (String button : List.of("Réglages", "Compteurs reliés")) {
            // Each button is tried from a freshly used menu and must answer with the distance
            // refusal in the action bar.
            host.use("alice", 0, 64, 2);
            assertEquals("(action bar) Équipement inaccessible : rapproche-toi à moins de 6 blocs.", ClientVerbs.click(host, button).getFirst(), button);
        }
    }
}
