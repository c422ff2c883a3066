/*
 * Reads personal balances from EvoEconomy's storage and reports that balances are always readable.
 */
package be.dalbevo.copainmods.integration.evoeconomy;

import be.dalbevo.copainmods.api.EconomyAdapter;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.util.UUID;

public final class EvoEconomyAdapter implements EconomyAdapter {
    @Override
    public String diagnostic() {
        return "EvoEconomy : solde personnel compatible; commerces et virements via le journal CopainMods. Paiements B2B et salaires contractuels non automatisés.";
    }

    @Override
    public boolean readable() {
        return true;
    }

    @Override
    public long personalBalance(UUID owner) {
        EconomyStorage storage = EconomyStorage.get();
        if (storage == null) throw new IllegalArgumentException("EvoEconomy non initialisé.");
        // The balance map is keyed by the UUID's string form. Checking it first makes a player
        // without an account fail with an error rather than receive whatever balance() returns for
        // an unknown key.
        if (!storage.balances.containsKey(owner.toString())) {
            throw new IllegalArgumentException("Aucun compte personnel EvoEconomy existant pour ce joueur.");
        }
        return storage.balance(owner);
    }
}
