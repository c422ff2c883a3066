// Stand-in for NeoForge's net.neoforged.neoforge.energy.IEnergyStorage: only what CopainMods uses.
package net.neoforged.neoforge.energy;

public class IEnergyStorage {
}
