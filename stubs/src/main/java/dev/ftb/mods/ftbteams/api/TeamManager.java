// Small working replacement of FTB Teams' dev.ftb.mods.ftbteams.api.TeamManager, written from CopainMods' calls.
package dev.ftb.mods.ftbteams.api;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public interface TeamManager {
    Optional<Team> getTeamForPlayer(ServerPlayer player);
    Optional<Team> getTeamByID(UUID teamId);
}
