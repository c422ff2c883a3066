/*
 * Drives the hub screen through a dev host the way a player would. Each test starts a host in a
 * temporary directory, joins players, presses the hub key and clicks labelled widgets. It then
 * checks the text dump from shown() and server-side state such as balances, the chosen job and
 * persistent data. The click and home helpers tick five times after each input, so the server's
 * answer reaches the client before the next assertion reads it.
 */
package be.dalbevo.copainmods.client;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.commerce.BankNotes;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.testing.BehindAudit;

import devhost.ClientVerbs;
import devhost.DevHost;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hub as a player works it from the K key, its pages and forms, the tiles to the registry, nations and HUD, and the ATM. */
class HubScreenTest {
    /**
     * A new directory for each test. DevHost.start runs against it, and files the host saves, such
     * as the HUD config read in HudAndTabTest, are written under it.
     */
    @TempDir Path dir;
    DevHost host;

    /**
     * Runs after every test, passed or failed, so each test's host is stopped before the next test
     * starts its own.
     */
    @AfterEach void stop() { host.stop(); }

    /** What the local client shows: the open screen's title, widgets and texts. */
    static String shown() { return String.join("\n", ClientVerbs.screen(null)); }
    /**
     * Clicks the widget with that label, then ticks five times so the reply is on screen before it
     * is read.
     */
    void click(String label) { ClientVerbs.click(host, label); host.tick(5); }
    /**
     * Escape closes whatever is open and the key reopens the home page, so each page check starts
     * again from the same tile list.
     */
    void home() { ClientVerbs.esc(host); ClientVerbs.key(host); host.tick(5); }

    @Test void kOpensTheHomeAndEachPageItLinksWithSearch() {
        host = DevHost.start(dir);
        host.join("alice", false);
        ClientVerbs.key(host);
        host.tick(5);
        String home = shown();
        // The dump's first line is the screen class name, which is why startsWith is enough to
        // tell which screen is open.
        assertTrue(home.startsWith("HubScreen"), home);
        // All fourteen tiles must be buttons on the home page.
        for (String tile : List.of("Nations et territoires", "Mon profil", "Métiers", "Emplois", "Parcelles", "Élections", "Shop admin",
                "Shops joueurs", "Hôtel des ventes", "Mon argent", "Distributeur et billets", "Mes livraisons", "La mairie", "Préférences"))
            assertTrue(home.contains("button \"" + tile + "\""), tile);
        // Maps each tile to the title its page shows after the banner. Map.of gives no fixed
        // order, which is harmless because home() resets between pages.
        for (var page : Map.of("Métiers", "MÉTIERS · 0 c$", "Shop admin", "La réserve administrative", "Shops joueurs", "Les boutiques des copains",
                "Hôtel des ventes", "L’hôtel des ventes", "Mon argent", "Mon portefeuille", "Mes livraisons", "Mes livraisons",
                "Préférences", "Mes préférences").entrySet()) {
            click(page.getKey());
            // The jobs page uses a different banner prefix from the others, so the expected text
            // is picked by key before the title is appended.
            assertTrue(shown().contains("text: " + (page.getKey().equals("Métiers") ? "◆ LES COUPAINGS ◆ | " : "✦  LES COUPAINGS | ") + page.getValue()), page.getKey());
            home();
        }
        click("Shop admin");
        String list = shown();
        // The slice runs from the OK line up to the start of the pager line, so it holds the OK
        // line plus one line per tile, hence the minus one: 12 offers give 13 lines.
        assertEquals(CommerceService.get(host.server).catalog().offers().size(), // the tiles between the search's OK and the pager
                list.substring(list.indexOf("button \"OK\""), list.indexOf("button \"‹\"")).lines().count() - 1);
        // Field 1 is the search box. A query that matches no offer shows the empty-list text, and
        // the field keeps what was typed.
        ClientVerbs.type(host, 1, "zzz");
        click("OK");
        assertTrue(shown().contains("Rien ici pour le moment."), shown());
        assertTrue(shown().contains("field 1 \"Rechercher\" = \"zzz\""));
    }

    @Test void payFormAndJobChoiceAreSentOnlyOnceConfirmed() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        host.join("bob", false);
        host.join("alice", false);
        // Writes 500 straight into the storage's balance map, keyed by the UUID string. As in
        // every test here that writes balances, BehindAudit.enter runs first.
        EconomyStorage.get().balances.put(host.player("alice").getStringUUID(), 500L);
        ClientVerbs.key(host);
        host.tick(5);
        click("Mon argent");
        click("Envoyer de l’argent");
        click("Continuer");
        ClientVerbs.type(host, 1, "bob");
        ClientVerbs.type(host, 2, "120");
        // Checking the form opens a confirmation instead of sending the transfer.
        click("Vérifier et confirmer");
        assertTrue(shown().startsWith("ConfirmScreen \"Envoyer de l’argent\""), shown());
        // Declining goes back to the form with its fields still filled and the balance still 500,
        // so nothing is sent before Yes.
        click("No");
        assertTrue(shown().contains("field 1 \"Joueur connecté\" = \"bob\""), shown());
        assertEquals(500L, EconomyStorage.get().balance(host.player("alice").getUUID()));
        click("Vérifier et confirmer");
        click("Yes");
        // 500 − 120 leaves 380 for the sender. The receiver, who was given no balance, ends at
        // 120.
        assertEquals(380L, EconomyStorage.get().balance(host.player("alice").getUUID()));
        assertEquals(120L, EconomyStorage.get().balance(host.player("bob").getUUID()));
        assertTrue(shown().contains("Virement confirmé : 120 à bob."), shown());
        home();
        click("Métiers");
        // Picking a job asks for confirmation too. After Yes the server records the job and its
        // button gets a star.
        click("Mineur");
        click("Yes");
        assertEquals("mineur", CommerceService.get(host.server).profession(host.player("alice")).job());
        assertTrue(shown().contains("button \"Mineur ★\""), shown());
    }

    @Test void tilesOpenTheRegistryNationsAndHudSettings() {
        host = DevHost.start(dir);
        host.join("alice", false);
        ClientVerbs.key(host);
        host.tick(5);
        // Each tile opens the registry on the section whose title comes before the server name.
        // "Menu principal" returns to the hub before the next tile.
        for (var tile : Map.of("Mon profil", "Profil", "Emplois", "Emplois", "Parcelles", "Propriétés", "Élections", "Élections",
                "La mairie", "Mairie").entrySet()) {
            click(tile.getKey());
            assertTrue(shown().startsWith("RegistryScreen"), tile.getKey());
            assertTrue(shown().contains(tile.getValue() + "  •  Les Coupaing"), tile.getKey());
            click("Menu principal");
        }
        // Without MariaDB the nations module is off: the hub tile and /nation both open its unavailable view.
        click("Nations et territoires");
        assertTrue(shown().startsWith("NationsScreen"), shown());
        assertTrue(shown().contains("Nations indisponible. MariaDB : désactivée"), shown());
        assertTrue(shown().contains("button \"Fonder une implantation\" (inactive)"));
        ClientVerbs.esc(host);
        // The command opens the same screen. Clicking a section there still lands on the
        // unavailable view.
        host.run("alice", "/nation");
        host.tick(5);
        click("Citoyens");
        assertTrue(shown().startsWith("NationsScreen") && shown().contains("Nations indisponible : MariaDB"), shown());
        home();
        click("Préférences");
        // Toggling the HUD from preferences and continuing stores the hidden flag in the player's
        // persistent data, then returns to the preferences page.
        click("HUD des coupaings");
        click("Continuer");
        assertTrue(host.player("alice").getPersistentData().getBoolean("cpHudHidden"));
        assertTrue(shown().contains("Mes préférences"), shown());
    }

    @Test void atmScreenIssuesACardThenWithdrawsANote() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        host.join("alice", false);
        host.tp("alice", 0.5, 64, 0.5);
        // The player stands at (0.5, 64, 0.5) and looks at the ATM placed at (0, 64, 2) before
        // running /banque.
        host.place("alice", "copainmods:atm", 0, 64, 2);
        host.look("alice", 0, 64, 2);
        host.run("alice", "/banque");
        click("Insérer ma carte");
        // Before BehindAudit.enter and any balance is set, inserting the card shows the available
        // amount as unavailable and a refusal line.
        assertTrue(shown().startsWith("AtmScreen") && shown().contains("Disponible : indisponible | ") && shown().contains("| Refus : "), shown());
        BehindAudit.enter(host.server);
        EconomyStorage.get().balances.put(host.player("alice").getStringUUID(), 1_000L);
        ClientVerbs.esc(host);
        host.run("alice", "/banque");
        host.tick(5);
        click("Nouvelle carte");
        click("Confirmer");
        assertTrue(shown().contains("Carte créée."), shown());
        click("Insérer ma carte");
        assertTrue(shown().contains("button \"Éjecter ma carte\""), shown());
        // The first PIN typed is created and validated in a single step.
        ClientVerbs.type(host, 1, "12ab34");
        click("Valider le PIN");
        assertTrue(shown().contains("PIN créé et validé."), shown());
        // Field 2 takes the note amount. 1000 − 20 leaves 980, and a note worth 20 appears in the
        // inventory.
        ClientVerbs.type(host, 2, "20");
        click("Retirer un billet");
        click("Confirmer");
        assertTrue(shown().contains("Retrait confirmé : billet de 20 crédits."), shown());
        assertEquals(980L, EconomyStorage.get().balance(host.player("alice").getUUID()));
        assertTrue(host.player("alice").getInventory().items.stream().anyMatch(s -> BankNotes.value(s) == 20));
    }
}
