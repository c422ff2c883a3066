/*
 * Builds display rows for every estate region a given player owns or rents, reading all regions
 * from EstateMod's data on the player's server. Each row is keyed by the region id string and
 * carries a multi-line text giving the player's role, the dimension, the bounds and the EstateMod
 * status.
 */
package be.dalbevo.copainmods.integration.estatemod;

import be.dalbevo.copainmods.network.Messages;

import com.example.estatemod.data.RegionData;
import com.example.estatemod.region.Region;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class EstateListings {
    public static List<Messages.Row> rows(ServerPlayer p) {
        ArrayList<Messages.Row> rows = new ArrayList<>();
        for (Region r : RegionData.get(p.server).all()) {
            // A player who is both owner and tenant gets a single row, labelled as tenant because
            // the role text tests the tenant first.
            if (p.getUUID().equals(r.owner()) || p.getUUID().equals(r.tenant())) {
                rows.add(new Messages.Row(r.id().toString(),
                        r.name() + " · Ma parcelle",
                        "Rôle : " + (p.getUUID().equals(r.tenant()) ? "locataire" : "propriétaire")
                                + "\nDimension : " + r.dimension().location()
                                + "\nLimites : " + r.min().toShortString() + " → " + r.max().toShortString()
                                + "\nStatut EstateMod : " + r.status()
                                + "\nLes accès et achats immobiliers restent gérés par EstateMod.",
                        List.of()));
            }
        }
        return rows;
    }
}
