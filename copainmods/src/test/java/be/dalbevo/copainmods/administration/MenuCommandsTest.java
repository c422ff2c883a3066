/*
 * Checks the /maire town-hall commands and their French replies, and the commands that open client
 * screens. Each test starts its own host in a new temporary directory, with bob as a plain player
 * and alice as op, so no state passes between tests. The first test reuses the command test's
 * clock to carry an election to its close, then runs the mayor's actions and their refusals. The
 * second wraps the client receiver and the hub views to see which screen each command opens, then
 * toggles the HUD twice.
 */
package be.dalbevo.copainmods.administration;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.client.CoupaingsHud;
import be.dalbevo.copainmods.client.screens.HubScreen;
import be.dalbevo.copainmods.client.screens.RegistryScreen;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.network.Messages;
import be.dalbevo.copainmods.network.Network;
import be.dalbevo.copainmods.testing.HubViews;

import devhost.DevHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /maire and the commands that open a menu, in the dev host without the audited economy. */
class MenuCommandsTest {
    @TempDir Path dir;
    DevHost host;

    @BeforeEach void start() {
        host = DevHost.start(dir);
        host.join("bob", false);
        host.join("alice", true);
    }

    @AfterEach void stop() { host.stop(); }

    Domain.State state() { return CopainMods.service(host.server).snapshot(); }

    @Test void maireRunsTheTownHall() throws ReflectiveOperationException {
        // Same clock swap as in the command test, so raising hours moves the election through its
        // phases.
        CopainCommandsTest.Later later = CopainCommandsTest.Later.install(CopainMods.service(host.server));
        long revision = state().revision;
        // Registration writes exactly one revision and one identity.register audit entry.
        assertEquals(List.of("Profil citoyen enregistré."), host.run("bob", "/maire inscription"));
        assertEquals("identity.register", state().audit.getLast().action());
        assertEquals(revision + 1, state().revision);
        // Running for office before any election is open gets a message, not a record.
        assertEquals(List.of("Aucune élection ouverte"), host.run("bob", "/maire candidater \"Des parcs\""));
        assertEquals(List.of("Élection ouverte."), host.run("alice", "/maire ouvrir \"Municipales\""));
        assertEquals(List.of("Candidature enregistrée."), host.run("bob", "/maire candidater \"Des parcs\""));
        later.hours = 25;
        assertEquals(List.of("Vote enregistré."), host.run("alice", "/maire voter bob"));
        // "moi" names the caller, so bob votes for himself.
        assertEquals(List.of("Vote enregistré."), host.run("bob", "/maire voter moi"));

        // The election closes on the server tick that is a multiple of 200, once its voting time is over.
        later.hours = 73;
        // Stops one tick short of the 200 boundary: from tick 250 this runs 149 ticks to reach
        // 399, and the mayor is still unset.
        host.tick(199 - host.server.getTickCount() % 200);
        assertNull(state().government.mayor());
        host.tick(1);
        assertEquals(host.player("bob").getUUID(), state().government.mayor());

        assertEquals(List.of("Conseil mis à jour."), host.run("bob", "/maire conseil alice conseiller \"Adjointe\""));
        assertEquals(List.of("Règlement proposé au conseil."), host.run("bob", "/maire reglement \"Horaires\" \"Ouverture à 8h\""));
        assertEquals(List.of("Projet municipal enregistré."), host.run("bob", "/maire projet \"Parc\" \"Un parc au port\" 5000"));
        Domain.State s = state();
        assertEquals(Map.of(host.player("alice").getUUID(), "conseiller"), s.government.council());
        assertEquals(List.of("Horaires"), s.laws.values().stream().map(Domain.Law::title).toList());
        assertEquals(List.of(5000L), s.projects.values().stream().map(Domain.PublicProject::proposedCost).toList());

        // From here on, each refusal or parse error must leave the revision as it was, as the last
        // line checks.
        assertEquals(List.of("Mandat de maire actif requis."), host.run("alice", "/maire reglement \"Coup\" \"Texte\""));
        assertEquals(List.of("For input string: \"beaucoup\""), host.run("bob", "/maire projet \"Parc\" \"Un parc\" beaucoup"));
        assertEquals(List.of("Arguments manquants. Consulte /menu ou /copain help."), host.run("bob", "/maire conseil alice"));
        assertEquals(List.of("Joueur inconnu : utilise son pseudo Minecraft exact ou son UUID."), host.run("bob", "/maire conseil pas-un-compte adjoint \"Motif\""));
        // An unknown subcommand prints the usage line listing the sub-groups.
        assertTrue(host.run("bob", "/maire inconnu").getFirst().startsWith("/maire : élections | gestion | inscription"));
        assertEquals(s.revision, state().revision);
    }

    @Test void menuCommandsOpenTheirScreens() {
        List<String> opened = new ArrayList<>();
        BiConsumer<Messages.View, Boolean> registry = Network.clientReceiver;
        // Only views sent with open set count as opened screens; hub pages are gathered
        // separately.
        Network.clientReceiver = (view, open) -> { if (open) opened.add(view.section()); registry.accept(view, open); };
        // The hub view recorder is closed by try-with-resources when the block ends.
        try (HubViews hub = HubViews.opening()) {
            Map<String, String> menus = new LinkedHashMap<>();
            // These three open the hub home page; the others open a registry screen for their
            // section.
            for (String command : List.of("/menu", "/coupaings", "/copain menu")) menus.put(command, "hub home");
            for (String command : List.of("/society", "/societe", "/entreprise")) menus.put(command, "Entreprises");
            menus.putAll(Map.of("/profil", "Profil", "/emplois", "Emplois", "/parcelles", "Propriétés", "/ecoadmin", "Diagnostic",
                    "/maire", "Élections", "/maire gestion", "Mairie"));
            menus.forEach((command, screen) -> {
                opened.clear();
                hub.clear();
                // Clears the current screen so the class check sees only what this command opened.
                Minecraft.getInstance().setScreen(null);
                host.run("alice", command);
                // Hub pages are added with a "hub " prefix so both kinds land in one list.
                hub.forEach(view -> opened.add("hub " + view.page()));
                assertEquals(List.of(screen), opened, command);
                assertEquals(screen.startsWith("hub") ? HubScreen.class : RegistryScreen.class, Minecraft.getInstance().screen.getClass(), command);
            });
            opened.clear();
            hub.clear();
            // bob lacks the admin node, so /ecoadmin answers in chat and opens nothing.
            assertEquals(List.of("Permission refusée : copainmods.commerce.admin"), host.run("bob", "/ecoadmin"));
            // With no player, /menu and /copain menu are not offered to the source.
            for (String command : List.of("/menu", "/copain menu")) assertTrue(host.run(null, command).getFirst().contains("<--[HERE]"), command);
            assertEquals(List.of(), opened);
            assertEquals(List.of(), hub);

            ServerPlayer alice = host.player("alice");
            // Two /hud runs toggle the flag, hidden first and then shown; the player data and the
            // client HUD must agree each time.
            for (boolean hidden : List.of(true, false)) {
                assertEquals(List.of("Affichage du HUD modifié."), host.run("alice", "/hud"));
                assertEquals(hidden, alice.getPersistentData().getBoolean("cpHudHidden"));
                assertEquals(!hidden, CoupaingsHud.current.hud(), "the HUD the client shows");
            }
        } finally {
            Network.clientReceiver = registry;
        }
    }
}
