/*
 * Checks that creating a company while entered behind the audit registers it with its creator as
 * director and charges the registration fee. Alice gets 300000, creates Acme with a 250000 fee,
 * and the company UUID is cut from the "Enregistré : <id> ; …" reply. The company is then read
 * from the CopainMods snapshot, and the collected fee from the commerce state.
 */
package be.dalbevo.copainmods.commerce;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.testing.BehindAudit;

import devhost.DevHost;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompanyCreationBehindAuditTest {
    @TempDir Path dir;
    DevHost host;

    @AfterEach void stop() { host.stop(); }

    @Test void companyCreationChargesTheFee() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        host.join("alice", true);
        UUID alice = host.player("alice").getUUID();
        EconomyStorage.get().balances.put(alice.toString(), 300_000L);
        String reply = host.run("alice", "/copain company create \"Acme\" \"Forge\" \"Industrie\" 250000").getFirst();
        assertTrue(reply.startsWith("Enregistré : "), reply);
        UUID id = UUID.fromString(reply.substring("Enregistré : ".length(), reply.indexOf(" ; ")));
        Domain.Company company = CopainMods.service(host.server).snapshot().companies.get(id);
        assertEquals("Acme", company.name());
        assertEquals(Domain.Role.DIRECTOR, company.members().get(alice));
        // 300000 minus the 250000 fee leaves 50000 on alice's EvoEconomy balance.
        assertEquals(50_000L, EconomyStorage.get().balance(alice));
        assertEquals(250_000L, CommerceService.get(host.server).state().registrationFees);
    }
}
