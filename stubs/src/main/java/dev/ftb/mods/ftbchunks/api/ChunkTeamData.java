// Small working replacement of FTB Chunks' dev.ftb.mods.ftbchunks.api.ChunkTeamData, written from CopainMods' calls.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import net.minecraft.commands.CommandSourceStack;

public interface ChunkTeamData {
    Team getTeam();
    ClaimResult claim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly);
}
