/*
 * Drives one power supply contract from offer to termination on a dev host entered through
 * BehindAudit. Alice's company offers bob a price on a direct terminal and bob accepts; the
 * contract then bills him through EvoEconomy balances. Supply is suspended while a bill stays
 * unpaid and resumes after a manual payment. The Hub from PowerNetworkTest sends the hub requests
 * and captures the views. contract() and balances() read the commerce state and EvoEconomy storage
 * directly, so each step can check that what bob lost equals what the contract and the company
 * received.
 */
package be.dalbevo.copainmods.power;

import static be.dalbevo.copainmods.power.PowerNetworkTest.at;
import static be.dalbevo.copainmods.power.PowerNetworkTest.titles;
import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.commerce.CommerceOperations;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.power.energy.PowerAccounts;
import be.dalbevo.copainmods.testing.BehindAudit;

import devhost.DevHost;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hub page powercontract: an ENERGY company's line bills bob's direct terminal through EvoEconomy, behind the audit. */
class PowerBillingBehindAuditTest {
    @TempDir Path dir;
    DevHost host;
    PowerNetworkTest.Hub hub;

    /**
     * The hub's view capture is closed before the host stops.
     */
    @AfterEach void stop() { hub.close(); host.stop(); }

    @Test void aSupplierBillsItsClientEveryHundredTicksAndSuspendsWhatIsUnpaid() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        hub = new PowerNetworkTest.Hub(host);
        host.join("bob", false);
        host.join("alice", false);
        String bob = host.player("bob").getStringUUID(), terminal = at(0, 64, 2);
        // Alice has enough for the 250000 company creation below, while bob has only 10, so his
        // first bills go unpaid.
        EconomyStorage.get().balances.put(host.player("alice").getStringUUID(), 300_000L);
        EconomyStorage.get().balances.put(bob, 10L);
        String reply = host.run("alice", "/copain company create \"Volt\" \"Réseau\" \"Énergie\" 250000").getFirst();
        // The company id is cut from the reply, between "Enregistré : " and the first " ; ".
        String company = reply.substring("Enregistré : ".length(), reply.indexOf(" ; "));
        // The row runs west to east on z = 2: source at -2, injection at -1, home terminal at 0,
        // and consumer at 1, whose count fe() reads.
        hub.place("alice", -2, 64, 2, "devhost:fe_source", "injection_basic", "terminal_home", "devhost:fe_consumer");
        UUID line = CommerceOperations.id();
        hub.act("alice", line, "powerlines", "line.create", at(-1, 64, 2), "Quartier Nord");
        hub.line("alice", "line.attach", terminal, line.toString());
        // Mode false makes the terminal a direct one that feeds the consumer beside it.
        hub.line("alice", "line.mode", terminal, "false");
        assertEquals("Ligne mise à jour.", hub.line("alice", "line.company", terminal, line.toString(), company));
        host.console("as alice");
        // Button 4 opens the supplier page, whose offer entry must carry the terminal and the
        // company as its first two arguments.
        assertTrue(hub.menu("alice", terminal).clickMenuButton(host.player("alice"), 4), "the screen's Fournisseur button");
        var offer = hub.views.getLast().entries().stream().filter(e -> e.id().equals("offer")).findFirst().orElseThrow();
        assertEquals(List.of("power.offer", terminal, company), List.of(offer.action(), offer.args().get(0), offer.args().get(1)));
        assertEquals("Contrat proposé à bob : 3600 C$/kWh. Le client doit l’accepter depuis ce compteur.",
                hub.act("alice", "powercontract", "power.offer", terminal, company, "bob", "3600"));
        // While the contract is open, even the owner cannot break the terminal.
        assertEquals(List.of("(action bar) Résilie le contrat fournisseur avant de démonter cette borne."), host.breakBlock("alice", 0, 64, 2));
        long received = hub.fe("alice", 1, 64, 2);
        host.tick(20);
        assertEquals(received, hub.fe("alice", 1, 64, 2), "nothing is delivered before the client accepts");
        assertTrue(hub.act("bob", "powercontract", "power.accept", terminal).startsWith("Contrat accepté : 3600 C$/kWh."));

        host.tick(205); // two settlements: 4 000 FE a tick at 3 600 C$/kWh soon costs more than bob's 10 C$
        PowerDevice device = hub.device(terminal);
        PowerMenu menu = hub.menu("alice", terminal);
        // Menu numbers 60 and 61 both read 1, which the message names commercial and suspended.
        assertEquals(List.of(1, 1), List.of(menu.number(60), menu.number(61)), "commercial, suspended");
        received = hub.fe("alice", 1, 64, 2);
        host.tick(20);
        assertEquals(received, hub.fe("alice", 1, 64, 2), "suspended while unpaid");
        assertTrue(titles(hub.page("bob", "powercontract", terminal)).contains("Contrat · suspendu, facture impayée"));
        // Bob's balance is set to 100000 minus what the contract has already paid. From here on,
        // his balance plus the contract's paid total must stay 100000, which the balance checks
        // below rely on.
        EconomyStorage.get().balances.put(bob, 100_000L - contract(device).paid());
        String paid = hub.act("bob", "powercontract", "power.pay", terminal);
        assertTrue(paid.startsWith("Facture réglée : ") && paid.endsWith(" C$. Fourniture rétablie."), paid);
        // Paying clears the device's suspension.
        assertFalse(device.billingSuspended());
        received = hub.fe("alice", 1, 64, 2);
        long settled = contract(device).paid();
        // 120 more ticks cross another settlement, which bob now pays without doing anything.
        host.tick(120);
        assertTrue(hub.fe("alice", 1, 64, 2) > received);
        assertTrue(contract(device).paid() > settled, "settled automatically");
        // Bob holds 100000 minus everything paid, and the company balance equals everything paid,
        // so no credits were lost or created.
        assertEquals(List.of(100_000L - contract(device).paid(), contract(device).paid()), balances(bob, company));
        assertTrue(hub.page("alice", "powerlines", "network||billing").entries().get(1).detail().contains("Tarif : 3600 C$/kWh\nÀ régler : "));

        // Closing the contract settles a last bill, and the balances still match afterwards.
        assertTrue(hub.act("bob", "powercontract", "power.close", terminal).startsWith("Contrat résilié. Dernière facture : "));
        assertTrue(contract(device).closed());
        assertEquals(List.of(100_000L - contract(device).paid(), contract(device).paid()), balances(bob, company));
        // With the contract closed, the owner's break now goes through.
        host.breakBlock("alice", 0, 64, 2);
        assertTrue(host.server.overworld().getBlockState(device.getBlockPos()).isAir(), "no contract, the owner may take it down");
    }

    private PowerAccounts.Contract contract(PowerDevice device) {
        // Contracts are keyed by the device id as text.
        return CommerceService.get(host.server).state().power.contracts.get(device.deviceId().toString());
    }

    private List<Long> balances(String customer, String supplier) {
        // A company with no entry in companyBalances counts as 0.
        return List.of(EconomyStorage.get().balance(UUID.fromString(customer)), CommerceService.get(host.server).state().companyBalances.getOrDefault(supplier, 0L));
    }
}
