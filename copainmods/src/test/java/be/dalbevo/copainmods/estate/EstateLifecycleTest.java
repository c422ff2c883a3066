/*
 * Runs the estate code on a DevHost server in two lifecycle cases. Without BehindAudit.enter,
 * plain block breaking and placing and the 200-tick estate tick still run, while estate commands
 * are refused. With it, a lease registered already expired is cleared at the next tick, both in
 * the ledger and in the projected EstateMod region.
 */
package be.dalbevo.copainmods.estate;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.testing.BehindAudit;

import com.example.estatemod.data.RegionData;

import devhost.DevHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Estate around the server's life: without the audited economy, and the lease expiry projected into EstateMod. */
class EstateLifecycleTest {
    @TempDir Path dir;
    DevHost host;

    @AfterEach void stop() { host.stop(); }

    @Test void withoutTheEconomyBlocksAndTicksStillWork() {
        host = DevHost.start(dir);
        host.join("alice", false);
        // With no audited economy, nothing blocks alice's break or her later placement of stone.
        host.breakBlock("alice", 3, 63, 3);
        assertTrue(host.server.overworld().getBlockState(new BlockPos(3, 63, 3)).isAir());
        host.place("alice", "minecraft:stone", 3, 63, 3);
        assertFalse(host.server.overworld().getBlockState(new BlockPos(3, 63, 3)).isAir());
        assertDoesNotThrow(() -> host.tick(200)); // the 200-tick lease expiry
        host.join("admin", true);
        // Even protecting a world is refused without the audited economy.
        assertEquals(List.of("Refus : EvoEconomy audité requis pour les transactions."), host.run("admin", "/copainestate proteger"));
    }

    @Test void expiredLeaseLeavesTheEstateModRegion() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        UUID region = UUID.randomUUID(), owner = UUID.randomUUID(), tenant = UUID.randomUUID();
        // Registers from raw JSON with until one second in the past, revision 0 and a tenant set,
        // so the lease is expired from the start.
        EstateService.registerJson(host.server, """
                {"key":"lot-1","id":"%s","dimension":"minecraft:overworld","region":"lot-1","name":"Lot 1","minX":10,"minY":60,"minZ":10,
                 "maxX":20,"maxY":80,"maxZ":20,"mode":"RENT","price":100,"period":86400000,"owner":"%s","tenant":"%s",
                 "until":%d,"listed":false,"trusted":[],"revision":0}""".formatted(region, owner, tenant, System.currentTimeMillis() - 1_000));
        // Registration projects the tenant into the region at once.
        assertEquals(tenant, RegionData.get(host.server).byId(region).tenant());
        host.tick(200);
        assertNull(EstateService.state(host.server).properties.get("lot-1").tenant());
        assertNull(RegionData.get(host.server).byId(region).tenant());
        // Expiry clears only the tenant; the owner stays.
        assertEquals(owner, RegionData.get(host.server).byId(region).owner());
    }
}
