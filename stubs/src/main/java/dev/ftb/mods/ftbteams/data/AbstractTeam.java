// Stand-in for FTB Teams's dev.ftb.mods.ftbteams.data.AbstractTeam: only what CopainMods uses.
package dev.ftb.mods.ftbteams.data;

public class AbstractTeam {
}
