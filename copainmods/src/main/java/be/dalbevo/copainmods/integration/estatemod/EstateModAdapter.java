/*
 * Answers property questions for CopainMods by looking regions up in EstateMod's data for the
 * server given at construction.
 */
package be.dalbevo.copainmods.integration.estatemod;

import be.dalbevo.copainmods.api.PropertyAdapter;

import com.example.estatemod.data.RegionData;
import com.example.estatemod.region.Region;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class EstateModAdapter implements PropertyAdapter {
    private final MinecraftServer server;

    public EstateModAdapter(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public String diagnostic() {
        return "EstateMod : PARTIALLY_COMPATIBLE — propriétaire/locataire individuel; aucune modification foncière.";
    }

    @Override
    public boolean mayOperate(UUID property, UUID occupant) {
        Region region = RegionData.get(server).byId(property);
        if (region == null) return false;
        // When a tenant is set, only that tenant may operate and the owner is refused; with no
        // tenant the owner may. A role shared with the team denies operation in both cases, and an
        // unknown region id returns false.
        if (region.tenant() != null) {
            return occupant.equals(region.tenant()) && !region.tenantSharedWithTeam();
        }
        return occupant.equals(region.owner()) && !region.ownerSharedWithTeam();
    }
}
