/*
 * Creates two companies by command, then wraps the client's serverbound sender to record each
 * request message before forwarding it. In the profile's bank section, a deposit with a blank
 * amount opens a form, and confirming moves the amount from the player to the company. A dissolve
 * action with every argument set goes straight to confirmation, and its recorded request must
 * carry a version-7 operation.
 */
package be.dalbevo.copainmods.client;

import static be.dalbevo.copainmods.client.HubScreenTest.shown;
import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.network.Messages;
import be.dalbevo.copainmods.testing.BehindAudit;

import devhost.ClientVerbs;
import devhost.DevHost;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Registry row actions with blank prefilled arguments open their form; what the screen confirms carries a version-7 operation. */
class RegistryActionsTest {
    @TempDir Path dir;
    DevHost host;
    /**
     * The original sender, kept so the wrapper can forward to it and stop() can put it back.
     */
    Consumer<CustomPacketPayload> wire;
    /**
     * Requests captured by the wrapper, in the order they were sent.
     */
    final List<Messages.Request> sent = new ArrayList<>();

    /**
     * Restores the sender before stopping the host, so the wrapper does not outlive this test.
     */
    @AfterEach void stop() { NetworkRegistry.serverbound = wire; host.stop(); }

    void click(String label) { ClientVerbs.click(host, label); host.tick(5); }

    @Test void blankAmountOpensTheFormAndDirectConfirmsAreVersion7() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        host.join("alice", false);
        UUID alice = host.player("alice").getUUID();
        EconomyStorage.get().balances.put(alice.toString(), 600_000L);
        // Each creation costs 250000: 600000 − 2 × 250000 leaves 100000, and the deposit of 1000
        // brings it to 99000.
        for (String name : List.of("Acme", "Beta")) host.run("alice", "/copain company create \"" + name + "\" \"Forge\" \"Industrie\" 250000");
        host.tick(5);
        wire = NetworkRegistry.serverbound;
        // Installed after the companies exist, so only requests from the screen clicks are
        // recorded.
        NetworkRegistry.serverbound = payload -> { if (payload instanceof Messages.Request r) sent.add(r); wire.accept(payload); };
        // The first company's id as a string, which is the key of the company balance map.
        String acme = CopainMods.service(host.server).snapshot().companies.values().stream().filter(c -> c.name().equals("Acme")).findFirst().orElseThrow().id().toString();
        host.run("alice", "/profil");
        host.tick(5);
        click("Banque");
        click("Acme · 0 C$");
        // The label is matched with its trailing space.
        click("Alimenter le compte ");
        assertTrue(shown().startsWith("FormScreen \"Alimenter le compte professionnel\""), shown());
        ClientVerbs.type(host, 2, "1000");
        click("Vérifier et confirmer");
        click("Yes");
        assertEquals(1_000L, CommerceService.get(host.server).state().companyBalances.get(acme));
        assertEquals(99_000L, EconomyStorage.get().balance(alice));
        // A fully prefilled action goes straight to its confirmation; its request is a version-7 operation too.
        click("Entreprises");
        click("Beta");
        click("Dissoudre");
        click("Yes");
        Messages.Request dissolve = sent.stream().filter(r -> r.action().equals("company.dissolve")).findFirst().orElseThrow();
        assertEquals(7, dissolve.operation().version());
    }
}
