/*
 * Starts one dev server with a single player and checks, through command replies only, two things
 * about the company group. Its finance and craft actions appear in help and reach the service.
 * Each of its list forms prints the company section rather than the bank one.
 */
package be.dalbevo.copainmods.administration;

import static org.junit.jupiter.api.Assertions.*;

import devhost.DevHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The company group of /copain: its finance and craft actions have nodes, and the group shows "Entreprises". */
class CompanyActionsTest {
    @TempDir static Path dir;
    static DevHost host;

    /**
     * Both tests share the one server and player; alice joins with false here, unlike the op join
     * the command test gives her.
     */
    @BeforeAll static void start() { host = DevHost.start(dir); host.join("alice", false); }
    @AfterAll static void stop() { host.stop(); }

    @Test void financeAndCraftActionsAreOfferedToPlayers() {
        List<String> help = host.run("alice", "/copain help");
        // Each help line must start with the full command and its exact argument shape followed by
        // the em-dash separator, so a renamed argument fails as well as a missing action.
        for (String action : List.of("deposit <company> <amount>", "withdraw <company> <amount>", "pay <company> <member> <amount>", "craft <company> <member> <enabled>"))
            assertTrue(help.stream().anyMatch(line -> line.startsWith("/copain company " + action + " — ")), action + " missing from " + help);
        // The action is reached (and answered by the service), not refused for want of a permission node.
        String reply = host.run("alice", "/copain company deposit 00000000-0000-7000-8000-000000000001 5").getFirst();
        assertTrue(reply.startsWith("Refus : ") && !reply.contains("Permission refusée"), reply);
    }

    @Test void companyGroupShowsTheCompaniesSection() {
        for (String command : List.of("/copain company", "/copain company list", "/copain entreprise")) {
            List<String> rows = host.run("alice", command);
            // A company row joins its label and id with " | " and carries the creation:fee text;
            // the two bank-section heads must be absent, so the command did not fall back to the
            // bank view.
            assertTrue(rows.stream().anyMatch(row -> row.contains(" | creation:fee")), command + " → " + rows);
            assertFalse(rows.stream().anyMatch(row -> row.startsWith("Compte indisponible") || row.startsWith("Mon compte personnel")), command + " → " + rows);
        }
    }
}
