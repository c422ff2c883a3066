// Stand-in for FTB Teams's dev.ftb.mods.ftbteams.api.FTBTeamsAPI: only what CopainMods uses.
package dev.ftb.mods.ftbteams.api;

public class FTBTeamsAPI {
}
