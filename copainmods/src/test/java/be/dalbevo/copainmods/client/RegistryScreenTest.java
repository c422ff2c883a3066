/*
 * Opens the registry screen through its commands and works it as a player would. The tests cover
 * section headers, paging over seven citizens, search, opening a row and the two forms. The forms
 * are the profile form, which goes through a generic confirm, and the company form, which has its
 * own screen with a cycle widget and a priced create button. Results are checked both on screen
 * and in the service snapshot, along with the player's balance.
 */
package be.dalbevo.copainmods.client;

import static be.dalbevo.copainmods.client.HubScreenTest.shown;
import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.testing.BehindAudit;

import devhost.ClientVerbs;
import devhost.DevHost;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The registry screen from its commands: sections, paging, search, row actions, its two forms and their confirmations. */
class RegistryScreenTest {
    @TempDir Path dir;
    DevHost host;

    @AfterEach void stop() { host.stop(); }

    void click(String label) { ClientVerbs.click(host, label); host.tick(5); }

    @Test void eachCommandOpensItsSection() {
        host = DevHost.start(dir);
        host.join("alice", true);
        // Maps each command to the header its section shows. Both company commands open the same
        // section.
        for (var command : Map.of("/society", "SOCIÉTÉS | Entreprises", "/entreprise", "SOCIÉTÉS | Entreprises", "/profil", "COPAINMODS | Profil",
                "/emplois", "COPAINMODS | Emplois", "/parcelles", "COPAINMODS | Propriétés", "/ecoadmin", "COPAINMODS | Diagnostic",
                "/maire", "COPAINMODS | Élections").entrySet()) {
            host.run("alice", command.getKey());
            host.tick(5);
            assertTrue(shown().startsWith("RegistryScreen"), command.getKey());
            assertTrue(shown().contains("text: " + command.getValue() + "  •  Les Coupaing"), command.getKey() + "\n" + shown());
        }
    }

    @Test void sectionsPagingSearchAndTheProfileForm() {
        host = DevHost.start(dir);
        for (int i = 1; i <= 6; i++) host.join("joueur" + i, false);
        host.join("alice", false);
        host.run("alice", "/profil");
        host.tick(5);
        click("Actions disponibles");
        // The profile form puts the RP name in field 1. Checking opens a confirmation, and Yes
        // saves the name into the snapshot.
        click("Créer / modifier");
        assertTrue(shown().startsWith("FormScreen \"Créer / modifier mon profil RP\"") && shown().contains("field 1 \"Nom RP\""), shown());
        ClientVerbs.type(host, 1, "Alice Martin");
        click("Vérifier et confirmer");
        assertTrue(shown().startsWith("ConfirmScreen \"Confirmer la saisie\""), shown());
        click("Yes");
        assertTrue(shown().startsWith("RegistryScreen") && shown().contains("Enregistré : "), shown());
        assertEquals("Alice Martin", CopainMods.service(host.server).snapshot().identities.get(host.player("alice").getUUID()).rpName());
        click("Citoyens");
        // The trailing newline proves the forward button is active, since an inactive one has "
        // (inactive)" before the line end.
        assertTrue(shown().contains("button \"Page +\"\n"), shown());
        // Six of the identities' names appear as buttons on the first page; the seventh player is
        // on the second.
        assertEquals(6, CopainMods.service(host.server).snapshot().identities.values().stream()
                .filter(i -> shown().contains("button \"" + i.rpName() + "\"")).count());
        click("Page +");
        assertTrue(shown().contains("button \"Page −\"\n") && shown().contains("button \"Page +\" (inactive)"), shown());
        // Lowercase "martin" still finds "Alice Martin" and filters out the other players.
        ClientVerbs.type(host, 1, "martin");
        click("OK");
        assertTrue(shown().contains("button \"Alice Martin\"") && !shown().contains("button \"joueur1\""), shown());
        // Opening a row shows its detail with a back button.
        click("Alice Martin");
        assertTrue(shown().contains("Citoyenneté : ") && shown().contains("button \"← Retour\""), shown());
    }

    @Test void companyFormThenARowActionConfirmed() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        host.join("alice", false);
        UUID alice = host.player("alice").getUUID();
        // 300000 minus the 250000 creation price leaves 50000.
        EconomyStorage.get().balances.put(alice.toString(), 300_000L);
        host.run("alice", "/society");
        host.tick(5);
        click("Créer ma société");
        assertTrue(shown().startsWith("CompanyForm") && shown().contains("cycle \"Activité: Général\""), shown());
        ClientVerbs.type(host, 1, "Acme");
        ClientVerbs.type(host, 2, "Forge du village");
        // One click on the cycle moves the activity from Général to Industrie, as the confirmation
        // text shows.
        click("Activité");
        click("Créer — 250000 C$");
        assertTrue(shown().startsWith("ConfirmScreen \"Créer Acme ?\"") && shown().contains("Activité : Industrie."), shown());
        click("Yes");
        // The snapshot holds only the company just created, so the first value is it.
        Domain.Company acme = CopainMods.service(host.server).snapshot().companies.values().iterator().next();
        assertEquals("Acme", acme.name());
        assertEquals(Domain.Role.DIRECTOR, acme.members().get(alice));
        assertEquals(50_000L, EconomyStorage.get().balance(alice));
        click("Acme");
        click("Dissoudre");
        assertTrue(shown().startsWith("ConfirmScreen \"Dissoudre\""), shown());
        // Declining leaves the company active; only Yes dissolves it.
        click("No");
        assertTrue(CopainMods.service(host.server).snapshot().companies.get(acme.id()).active());
        click("Dissoudre");
        click("Yes");
        assertFalse(CopainMods.service(host.server).snapshot().companies.get(acme.id()).active());
        assertTrue(shown().contains("Enregistré : " + acme.id()), shown());
    }
}
