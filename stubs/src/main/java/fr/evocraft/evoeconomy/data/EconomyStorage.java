// Stand-in for EvoEconomy's fr.evocraft.evoeconomy.data.EconomyStorage: only what CopainMods uses.
package fr.evocraft.evoeconomy.data;

public class EconomyStorage {
}
