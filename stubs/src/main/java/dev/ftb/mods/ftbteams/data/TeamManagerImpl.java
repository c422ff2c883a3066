// Stand-in for FTB Teams's dev.ftb.mods.ftbteams.data.TeamManagerImpl: only what CopainMods uses.
package dev.ftb.mods.ftbteams.data;

public class TeamManagerImpl {
}
