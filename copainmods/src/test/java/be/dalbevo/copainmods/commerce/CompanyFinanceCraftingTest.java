/*
 * Drives an industrial company end to end on a DevHost server. Alice founds it and hires bob
 * through an employment offer, then moves its treasury with deposit, pay and withdraw. She then
 * grants bob crafting, so the professional workbench makes the bank vault recipe. A second test
 * checks that using the workbench from too far away answers with a reason and opens no page.
 * Command replies are parsed by id(). Hub pages are read from HubViews, and a hub.action request
 * must echo the operation UUID of the last view.
 */
package be.dalbevo.copainmods.commerce;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.network.Messages;
import be.dalbevo.copainmods.testing.BehindAudit;
import be.dalbevo.copainmods.testing.HubViews;

import devhost.DevHost;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An industrial company: its treasury moved by /copain company, a craft grant, then the shipped recipe made at the workbench. */
class CompanyFinanceCraftingTest {
    @TempDir Path dir;
    DevHost host;
    HubViews views; // the pages the client is shown, not the passive HUD

    @AfterEach void stop() { views.close(); host.stop(); }

    @Test void treasuryGrantAndWorkbench() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        views = HubViews.pages();
        host.join("alice", false);
        host.join("bob", false);
        ServerPlayer alice = host.player("alice"), bob = host.player("bob");
        // 251000 covers the 250000 registration fee and leaves 1000 for the treasury moves.
        EconomyStorage.get().balances.put(alice.getStringUUID(), 251_000L);
        String company = id(host.run("alice", "/copain company create \"Acme\" \"Forge\" \"Industrie\" 250000"));
        String offer = id(host.run("alice", "/copain employment propose " + company + " " + bob.getStringUUID() + " Forgeron 10 24"));
        id(host.run("bob", "/copain employment accept " + offer));

        // Deposit by the director, pay to the employee, withdraw; an employee may not spend the treasury.
        assertEquals(company, id(host.run("alice", "/copain company deposit " + company + " 800")));
        assertEquals(company, id(host.run("alice", "/copain company pay " + company + " " + bob.getStringUUID() + " 300")));
        assertEquals(company, id(host.run("alice", "/copain company withdraw " + company + " 100")));
        assertEquals(List.of("Refus : Direction requise pour dépenser les fonds"), host.run("bob", "/copain company withdraw " + company + " 10"));
        // Worked numbers: the treasury receives 800, pays 300 to bob and returns 100, leaving 400.
        // Alice keeps 1000 - 800 + 100 = 300, and bob's refused withdrawal changes nothing.
        assertEquals(400L, CommerceService.get(host.server).state().companyBalances.get(company));
        assertEquals(300L, EconomyStorage.get().balance(bob.getUUID()));
        assertEquals(300L, EconomyStorage.get().balance(alice.getUUID()));

        // The workbench lists the shipped recipe, locked for bob until the director grants him crafting.
        host.console("as bob");
        host.tp("bob", 0.5, 64, 0.5);
        host.place("bob", "copainmods:professional_workbench", 0, 64, 2);
        host.use("bob", 0, 64, 2);
        assertEquals("coffre_bancaire", views.getLast().entries().getFirst().id());
        assertTrue(views.getLast().entries().getFirst().title().endsWith(" · verrouillé"));
        // A member UUID typed in capitals names the same member: the grant is kept under its canonical form.
        assertEquals(company, id(host.run("alice", "/copain company craft " + company + " " + bob.getStringUUID().toUpperCase() + " true")));
        assertEquals(Set.of(bob.getStringUUID()), CommerceService.get(host.server).state().craftGrants.get(company));
        // Eight iron ingots and one gold ingot are given for the recipe; the final inventory
        // check, which finds only the bank vault, shows they are all consumed.
        host.give("bob", "minecraft:iron_ingot", 8);
        host.give("bob", "minecraft:gold_ingot", 1);
        host.use("bob", 0, 64, 2);
        CommerceNetwork.Entry row = views.getLast().entries().getFirst();
        // The row's args carry the recipe id and the company at positions 1 and 2. They are sent
        // back unchanged after the page name and the action.
        assertEquals(List.of("craft", "coffre_bancaire", company), List.of(row.action(), row.args().get(1), row.args().get(2)));
        List<String> parts = new ArrayList<>(List.of("crafting", row.action()));
        parts.addAll(row.args());
        // The request reuses the operation UUID of the last view, and tick(4) lets the server
        // answer before the new view's message is read.
        PacketDistributor.sendToServer(new Messages.Request(UUID.fromString(views.getLast().operation()), "hub.action", parts));
        host.tick(4);
        assertEquals("Fabrication professionnelle confirmée : 1 × copainmods:bank_vault", views.getLast().message());
        List<String> inventory = bob.getInventory().items.stream().filter(s -> !s.isEmpty())
                .map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem())).toList();
        assertEquals(List.of("1 copainmods:bank_vault"), inventory);
    }

    @Test void workbenchFromAfarTellsThePlayerWhy() {
        host = DevHost.start(dir);
        views = HubViews.pages();
        host.join("bob", false);
        host.place("bob", "copainmods:professional_workbench", 0, 64, 2);
        host.tp("bob", 0.5, 64, 12.5);
        // About ten blocks from the workbench, the use is refused with a chat reply, and no hub
        // view reaches the client.
        assertEquals(List.of("Atelier professionnel proche et joueur en survie requis."), host.use("bob", 0, 64, 2));
        assertTrue(views.isEmpty());
    }

    /** The id in "Enregistré : <id> ; opération …". */
    private static String id(List<String> reply) {
        // Fails with the whole reply when it lacks the registration prefix. Otherwise it returns
        // the text between that prefix and the first " ; ".
        assertTrue(reply.getFirst().startsWith("Enregistré : "), reply.toString());
        return reply.getFirst().substring("Enregistré : ".length(), reply.getFirst().indexOf(" ; "));
    }
}
