/*
 * Upgrades a loaded state in place, one schema step at a time, so schema 1 passes through both
 * steps. load calls it before validate, and a state that does not end at schema 3 is refused.
 */
package be.dalbevo.copainmods.persistence;

import be.dalbevo.copainmods.common.Domain;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SchemaMigrations {
    private SchemaMigrations() {}

    public static Domain.State upgrade(Domain.State state) throws IOException {
        if (state == null) throw new IOException("Sauvegarde vide");
        if (state.schema == 1) {
            // Each founder gets 10,000 shares as the single holder of their company.
            state.companies.forEach((id, c) -> state.shares.put(id, Map.of(c.founder(), 10_000)));
            state.schema = 2;
        }
        if (state.schema == 2) {
            if (state.companyProfiles == null) state.companyProfiles = new LinkedHashMap<>();
            state.companies.forEach((id, company) -> state.companyProfiles.putIfAbsent(id,
                    new Domain.CompanyProfile(id, Domain.CompanyKind.SOLE_TRADER, Domain.CompanyEmblem.GENERAL, 0x2878A8, null)));
            state.schema = 3;
        }
        if (state.schema != 3) throw new IOException("Schéma inconnu : " + state.schema);
        return state;
    }
}
