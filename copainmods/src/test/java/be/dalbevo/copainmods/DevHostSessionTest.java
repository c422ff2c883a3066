package be.dalbevo.copainmods;

import static org.junit.jupiter.api.Assertions.*;

import devhost.DevHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The session, as a player joining the dev host sees it; the tests run in the session's order on one server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DevHostSessionTest {
    @TempDir static Path dir;
    static DevHost host;
    static UUID alice;

    @BeforeAll static void start() {
        host = DevHost.start(dir);
        host.join("alice", true);
        alice = host.player("alice").getUUID();
    }

    @AfterAll static void stop() { host.stop(); }

    @Test @Order(1) void auditReportsBothOutsideModsIncompatible() {
        String report = String.join("\n", host.run(null, "/copain integrations"));
        assertTrue(report.contains("evoeconomy : INCOMPATIBLE"), report);
        assertTrue(report.contains("estatemod : INCOMPATIBLE"), report);
    }

    @Test @Order(2) void bannerNamesTheEntryCommands() {
        assertEquals(List.of("CopainMods 0.5.0 — /copain menu, /copain help, /copain integrations, /copain permissions"),
                host.run("alice", "/copain"));
    }

    @Test @Order(3) void helpListsTheActions() {
        List<String> help = host.run("alice", "/copain help");
        assertTrue(help.contains("/copain identity register <name> — Créer / modifier mon profil RP"), help::toString);
        assertTrue(help.contains("/copain election open <reason> — Ouvrir une élection"), help::toString);
        assertTrue(help.contains("/copain company create <name> <description> <sector> <fee> — Créer une entreprise"), help::toString);
    }

    @Test @Order(4) void profileWasMadeAtLogin() {
        List<String> profile = host.run("alice", "/copain profile");
        assertTrue(profile.stream().anyMatch(row -> row.startsWith("alice | " + alice + "\nUUID : " + alice
                + "\nCitoyen : true\nInscrit depuis : ")), profile::toString);
    }

    @Test @Order(5) void identityRegisterIsRecorded() {
        assertTrue(host.run("alice", "/copain identity register \"Alice Martin\"").getFirst().startsWith("Enregistré : " + alice + " ; opération "));
        assertEquals("Alice Martin", CopainMods.service(host.server).snapshot().identities.get(alice).rpName());
    }

    @Test @Order(6) void electionOpens() {
        String reply = host.run("alice", "/copain election open \"Premier mandat\"").getFirst();
        UUID election = UUID.fromString(reply.substring("Enregistré : ".length(), reply.indexOf(" ; ")));
        assertEquals("Premier mandat", CopainMods.service(host.server).snapshot().elections.get(election).reason());
    }

    @Test @Order(7) void companyCreationAnswersTheAuditsRefusal() {
        assertEquals(List.of("Refus : EvoEconomy audité requis pour les transactions."),
                host.run("alice", "/copain company create \"Acme\" \"Forge\" \"Industrie\" 250000"));
        assertTrue(CopainMods.service(host.server).snapshot().companies.isEmpty());
    }

    @Test @Order(8) void restartKeepsTheProfile() {
        host.stop();
        host = DevHost.start(dir);
        host.join("alice", true);
        assertTrue(host.run("alice", "/copain profile").stream().anyMatch(row -> row.startsWith("Alice Martin | " + alice)));
    }
}
