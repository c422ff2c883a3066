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
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A bank company run by its director (alice) at its seven devices, with a customer (bob) and an administrator (root). */
class CompanyBanksTest {
    @TempDir Path dir;
    DevHost host;
    HubViews views; // the pages the client is shown, not the passive HUD

    @AfterEach void stop() { views.close(); host.stop(); }

    @Test void bankCommandsAndDevices() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        views = HubViews.pages();
        host.join("root", true);
        host.join("bob", false);
        host.join("alice", false);
        String bob = host.player("bob").getStringUUID(), alice = host.player("alice").getStringUUID();
        EconomyStorage.get().balances.put(alice, 300_000L);
        EconomyStorage.get().balances.put(bob, 1_000L);

        // A bank company needs the administrator's licence; the bank comes with it and can be closed and reopened while empty.
        String refused = host.run("alice", "/copain company create \"Banque Alice\" \"Dépôts\" \"Banque\" 250000").getFirst();
        assertEquals("Refus : Licence bancaire administrateur requise.", refused);
        assertEquals(List.of("Licence bancaire accordée. Banque est disponible dans /society."), host.run("root", "/license donner alice"));
        assertEquals(List.of("Licence bancaire de alice : active"), host.run("root", "/license voir alice"));
        String reply = host.run("alice", "/copain company create \"Banque Alice\" \"Dépôts\" \"Banque\" 250000").getFirst();
        // The bank's id is the text between "Enregistré : " and " ; " in the reply.
        String bank = reply.substring("Enregistré : ".length(), reply.indexOf(" ; "));
        assertEquals("Banque Alice", state().banking.banks.get(bank).name());
        // Closing is accepted only while the bank holds no funds.
        assertTrue(run("alice", "/banque fermer " + bank).startsWith("Banque fermée sans fonds restants."));
        assertFalse(state().banking.banks.containsKey(bank));
        assertTrue(run("alice", "/banque creer " + bank).startsWith("Banque créée : Banque Alice."));

        // The seven devices, placed by the director, each linked by looking at it.
        List<String> types = List.of("bank_teller", "banker_terminal", "card_terminal", "bank_deposit_safe", "cash_drawer", "bank_vault_door", "bank_sign");
        for (int i = 0; i < types.size(); i++) {
            // The devices sit at x = 0, 2, … 12 in list order. Each is looked at before placing,
            // so /banque lier links that block.
            face("alice", 2 * i);
            host.place("alice", "copainmods:" + types.get(i), 2 * i, 64, 2);
            assertEquals("Appareil relié à Banque Alice.", run("alice", "/banque lier " + bank));
        }
        assertEquals(7, state().banking.devices.values().stream().filter(d -> d.bank().equals(bank) && d.installer().equals(alice)).count());
        assertTrue(run("alice", "/banque tarifs " + bank + " 100 200 1000 30").startsWith("Tarifs enregistrés"));

        // Teller: bob deposits from the screen (1 % fee to the bank's capital) and takes part back by command.
        use("bob", 0);
        // 1 % of 100 is 1 C$ to the capital, leaving 99 deposited. After the 50 taken back below,
        // 49 remain.
        assertEquals("99 C$ nets déposés ; frais : 1 C$. Fonds couverts à 100 %.", click("in100"));
        assertEquals("50 C$ restitués sur EvoEconomy.", run("bob", "/banque compte retrait 50"));
        // Banker terminal: the director's own treasury, by command and from the screen.
        face("alice", 2);
        // The 1 C$ fee plus 1 000 gives 1 001. The 25 taken out below leaves 976.
        assertEquals("Trésorerie propre mise à jour : 1001 C$.", run("alice", "/banque tresorerie depot 1000"));
        use("alice", 2);
        page(1);
        assertEquals("Trésorerie propre mise à jour : 976 C$.", click("capitalout25"));
        // A loan offered by the director, accepted at the teller, repaid in part by command.
        assertTrue(run("alice", "/banque pret " + bank + " " + bob + " 500").startsWith("Offre créée."));
        // Only one loan exists, so its key is the first.
        String loan = state().banking.loans.keySet().iterator().next();
        use("bob", 0);
        page(1);
        assertEquals("Opération de prêt enregistrée.", click("accept" + loan));
        assertEquals("Opération de prêt enregistrée.", run("bob", "/banque rembourser " + loan + " 100"));
        assertEquals(450L, state().banking.loans.get(loan).remaining());
        // 976 less the 500 lent, plus the 100 repaid = 576.
        assertEquals(576L, state().banking.capital.get(bank));

        // Card terminal: the director asks 200 C$, bob pays with the card issued at an ATM (2 % fee).
        face("alice", 4);
        assertTrue(run("alice", "/banque montant 200").startsWith("Terminal CB : demande de 200 C$ publiée."));
        face("bob", 14);
        // The ATM goes at x = 14, past the seven devices.
        host.place("bob", "copainmods:atm", 14, 64, 2);
        use("bob", 14);
        click("issuecard");
        click("card");
        send("card.pin", "1234");
        click("withdraw100");
        use("bob", 4);
        assertEquals("Paiement CB confirmé : 200 C$ à Banque Alice.", click("pay"));
        // Starting from 1 000: the 100 deposit, the 50 back, the 500 loan, the 100 repaid, the 100
        // note, and 204 for the card payment (200 plus 2 %).
        assertEquals(1_000L - 100 + 50 + 500 - 100 - 100 - 204, EconomyStorage.get().balance(UUID.fromString(bob)));
        // Deposit safe: bob's note sealed in a bag at the ATM, the bag credited to his deposit.
        host.give("bob", "copainmods:bank_deposit_bag", 1);
        // Slot 2 holds the bag given just above. Packing seals bob's 100 note into it.
        host.player("bob").getInventory().selected = 2;
        use("bob", 14);
        click("pack");
        use("bob", 6);
        assertEquals("Sac encaissé : 99 C$ nets sur ton dépôt bancaire.", click("cashdeposit"));
        // 49 left from the teller plus the bag's 99 net = 148.
        assertEquals(148L, state().banking.balance(bank, bob));
        // Cash drawer: a note of the director goes into the bank's capital.
        use("alice", 14);
        click("issuecard");
        click("card");
        send("card.pin", "9876");
        click("withdraw100");
        // Slot 1 holds the note just withdrawn; slot 0 holds the card.
        host.player("alice").getInventory().selected = 1;
        use("alice", 8);
        assertEquals("Billet encaissé dans la trésorerie propre : 100 C$.", click("cashdeposit"));
        // 576 plus the 204 card payment, the 1 C$ fee on bob's bag and alice's 100 note.
        assertEquals(576L + 204 + 1 + 100, state().banking.capital.get(bank));
        // Vault door: locked for a customer, opened by the director.
        BlockPos door = new BlockPos(10, 64, 2);
        use("bob", 10);
        // A customer's use leaves the vault door closed.
        assertFalse(host.server.overworld().getBlockState(door).getValue(DoorBlock.OPEN));
        use("alice", 10);
        assertTrue(host.server.overworld().getBlockState(door).getValue(DoorBlock.OPEN));
        // Sign: the branch page with the customer's deposit.
        use("bob", 12);
        assertEquals(new CommerceNetwork.Entry("info", "Banque Alice", "Licence : active · Ton dépôt : 148 C$", "copainmods:bank_card", "", List.of()),
                views.getLast().entries().getFirst());

        // Licence revoked: no new deposits, restitution still works; a bank with a loan running cannot close.
        assertTrue(run("root", "/banque licence retirer " + bank).startsWith("Licence bancaire révoquée."));
        use("bob", 0);
        assertTrue(click("in25").startsWith("Refus : Licence bancaire suspendue ou absente."));
        // Restitution still works without the licence and pays out the whole 148.
        assertEquals("148 C$ restitués sur EvoEconomy.", click("all"));
        // The running loan keeps the bank from closing even with the licence gone.
        assertEquals("Des prêts restent à rembourser.", run("alice", "/banque fermer " + bank));
    }

    private MarketState state() { return CommerceService.get(host.server).state(); }

    private String run(String name, String command) { return host.run(name, command).getFirst(); }

    /** {@code name} stands before the block at (x, 64, 2) and looks at it. */
    private void face(String name, int x) {
        host.tp(name, x + 0.5, 64, 0.5);
        host.look(name, x, 64, 2);
    }

    /** {@code name} becomes the local client's player and uses the block at (x, 64, 2). */
    private void use(String name, int x) {
        // The player becomes the local client first, so the answer reaches the views being
        // watched.
        host.console("as " + name);
        face(name, x);
        host.use(name, x, 64, 2);
    }

    private void page(int index) {
        CommerceNetwork.View view = views.getLast();
        // Paging sends a fresh random id with the page, the index, an empty field and the view's
        // scope. Actions instead reuse the view's operation id.
        request(new Messages.Request(UUID.randomUUID(), "hub.view", List.of(view.page(), Integer.toString(index), "", view.scope())));
    }

    private String click(String id) {
        CommerceNetwork.Entry row = views.getLast().entries().stream().filter(e -> e.id().equals(id)).findFirst().orElseThrow(() -> new AssertionError(id + " not in " + views.getLast()));
        return send(row.action(), row.args().toArray(String[]::new));
    }

    private String send(String action, String... args) {
        CommerceNetwork.View view = views.getLast();
        List<String> parts = new ArrayList<>(List.of(view.page(), action));
        parts.addAll(List.of(args));
        return request(new Messages.Request(UUID.fromString(view.operation()), "hub.action", parts));
    }

    private String request(Messages.Request request) {
        CommerceNetwork.View before = views.getLast();
        PacketDistributor.sendToServer(request);
        host.tick(4);
        // Each request must bring a new view; otherwise click would read the previous message.
        assertNotSame(before, views.getLast(), "no answer to " + request);
        return views.getLast().message();
    }
}
