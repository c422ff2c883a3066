/*
 * Tests the ATM and bank vault on the server side without clicking widgets. HubViews records each
 * page view the client receives. click picks a row from the latest view by id and sends its action
 * and arguments. send builds a hub.action request from the view's page and operation id, then
 * waits four ticks for a new view. Every test starts with the audit entered, views recording, and
 * a player with 1000 credits who has used a placed ATM, so the bank page is open.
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
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ATM as a player works it: the block opens it, the screen's rows and PIN field send hub actions, /banque runs beside them. */
class BankNotesAtmTest {
    @TempDir Path dir;
    DevHost host;
    HubViews views; // the pages the client is shown, not the passive HUD

    @BeforeEach void start() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        views = HubViews.pages();
        host.join("alice", false);
        EconomyStorage.get().balances.put(host.player("alice").getStringUUID(), 1_000L);
        host.tp("alice", 0.5, 64, 0.5);
        host.place("alice", "copainmods:atm", 0, 64, 2);
        host.use("alice", 0, 64, 2);
    }

    /**
     * Views are closed before the host stops.
     */
    @AfterEach void stop() { views.close(); host.stop(); }

    @Test void cardPinNotesBagAndVault() {
        ServerPlayer alice = host.player("alice");
        assertEquals("bank", views.getLast().page());
        assertTrue(click("issuecard").startsWith("Carte créée."));
        // The issued card lands in slot 0, and its serial maps to the owner's UUID string in the
        // state.
        String card = AtmAccess.serial(alice.getInventory().getItem(0));
        assertEquals(alice.getStringUUID(), state().bankCards.get(card));
        // Withdrawals are refused until the card is inserted and its PIN validated.
        assertEquals("Refus : Valide ton PIN dans le distributeur.", click("withdraw100"));
        assertTrue(click("card").startsWith("Carte reconnue."));
        assertTrue(send("card.pin", "4321").startsWith("PIN créé et validé."));
        assertEquals("Retrait confirmé : billet de 100 crédits.", click("withdraw100"));
        // The 100 note goes to slot 1 and is recorded as owned by the vault, not yet redeemed.
        String hundred = BankNotes.id(alice.getInventory().getItem(1));
        assertEquals(new MarketState.Note("vault", 100, false), state().notes.get(hundred));
        assertEquals("Retrait confirmé : billet de 50 crédits.", host.run("alice", "/banque retrait 50").getFirst());
        // The command's 50 note is in slot 2. Selecting that slot puts it in the main hand, which
        // the deposit row reads.
        alice.getInventory().selected = 2;
        String fifty = BankNotes.id(alice.getMainHandItem());
        assertEquals("Dépôt confirmé : 50 crédits crédités.", click("deposit"));
        assertTrue(state().notes.get(fifty).redeemed());
        assertEquals("Retrait confirmé : billet de 20 crédits.", click("withdraw20"));
        assertEquals("Dépôt confirmé : 20 crédits crédités.", host.run("alice", "/banque depot").getFirst());
        // 1000 − 100 − 50 + 50 − 20 + 20 = 900, because the 100 note is still out.
        assertEquals(900L, EconomyStorage.get().balance(alice.getUUID()));
        host.give("alice", "copainmods:bank_deposit_bag", 1);
        // Packing seals the one note still held, worth 100, and that note's owner becomes
        // "packed".
        assertTrue(host.run("alice", "/banque empaqueter").getFirst().startsWith("1 billet(s) scellé(s), total 100 C$."));
        String bag = BankNotes.bagId(alice.getMainHandItem());
        assertEquals("packed", state().notes.get(hundred).owner());
        // Clicking the card row again disconnects the card, so withdrawals are refused once more.
        assertTrue(click("card").startsWith("Carte déconnectée."));
        assertEquals("Refus : Valide ton PIN dans le distributeur.", click("withdraw100"));

        host.place("alice", "copainmods:bank_vault", 2, 64, 2);
        host.use("alice", 2, 64, 2);
        assertEquals("bankvault", views.getLast().page());
        // The bag's 100 goes into the player's vault entry, and the bag is marked redeemed.
        assertEquals("Dépôt bancaire sécurisé : 100 C$ ajoutés au coffre.", click("depositbag"));
        assertEquals("redeemed", state().notes.get(bag).owner());
        assertEquals(100L, state().bankVaults.get(alice.getStringUUID()));
        host.use("alice", 2, 64, 2);
        // Releasing moves the vault's 100 back: 900 + 100 = 1000, and the vault reads 0.
        assertTrue(click("releasevault").startsWith("100 C$ transférés"));
        assertEquals(1_000L, EconomyStorage.get().balance(alice.getUUID()));
        assertEquals(0L, state().bankVaults.get(alice.getStringUUID()));
    }

    @Test void pinStaysBlockedAfterFiveFailuresUntilAnAdminResetsIt() {
        click("issuecard");
        click("card");
        send("card.pin", "1111");
        // Wrong entries count from 1/5 to 4/5. The fifth blocks the PIN with blockedUntil set to
        // Long.MAX_VALUE, so even the right PIN is refused.
        for (int i = 1; i < 5; i++) assertEquals("PIN incorrect (" + i + "/5 essais).", send("card.pin", "0000"));
        assertEquals("PIN incorrect. PIN bloqué jusqu'à sa réinitialisation.", send("card.pin", "0000"));
        assertTrue(send("card.pin", "1111").startsWith("Refus : PIN bloqué après 5 erreurs"));
        assertEquals(Long.MAX_VALUE, state().banking.pins.get(host.player("alice").getStringUUID()).blockedUntil());
        // Resetting needs the bank admin permission. An operator player can do it, after which the
        // player creates a new PIN.
        assertEquals(List.of("Permission refusée : copainmods.commerce.bankadmin"), host.run("alice", "/banque pinreinitialiser alice"));
        host.join("root", true);
        assertTrue(host.run("root", "/banque pinreinitialiser alice").getFirst().startsWith("PIN réinitialisé"));
        host.console("as alice");
        host.use("alice", 0, 64, 2);
        click("card");
        assertTrue(send("card.pin", "2222").startsWith("PIN créé et validé."));
    }

    /**
     * Read through the commerce service at each call.
     */
    private MarketState state() { return CommerceService.get(host.server).state(); }

    /** The row {@code id} of the open page chosen and confirmed, as the client sends it; returns the message of the view that comes back. */
    private String click(String id) {
        // Throws NoSuchElementException when the latest view has no row with that id.
        CommerceNetwork.Entry row = views.getLast().entries().stream().filter(e -> e.id().equals(id)).findFirst().orElseThrow();
        return send(row.action(), row.args().toArray(String[]::new));
    }

    private String send(String action, String... args) {
        CommerceNetwork.View view = views.getLast();
        // The request arguments are the page name, then the action, then its own arguments, sent
        // with the view's operation UUID.
        List<String> parts = new ArrayList<>(List.of(view.page(), action));
        parts.addAll(List.of(args));
        PacketDistributor.sendToServer(new Messages.Request(UUID.fromString(view.operation()), "hub.action", parts));
        // Four ticks allow for the round trip. The identity check catches a missing reply before
        // its message is read.
        host.tick(4);
        assertNotSame(view, views.getLast(), "no answer to " + action);
        return views.getLast().message();
    }
}
