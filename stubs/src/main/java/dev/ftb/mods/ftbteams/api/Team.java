// Small working replacement of FTB Teams' dev.ftb.mods.ftbteams.api.Team, written from CopainMods' calls.
package dev.ftb.mods.ftbteams.api;

import java.util.UUID;

public interface Team {
    UUID getId();
    boolean isValid();
    boolean isPlayerTeam();
    boolean isPartyTeam();
    boolean isServerTeam();
    TeamRank getRankForPlayer(UUID playerId);
}
