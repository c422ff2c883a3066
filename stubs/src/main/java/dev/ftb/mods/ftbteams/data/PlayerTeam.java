// Small working replacement of FTB Teams' dev.ftb.mods.ftbteams.data.PlayerTeam: the team each player owns alone.
package dev.ftb.mods.ftbteams.data;

import dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag;
import dev.ftb.mods.ftbteams.api.TeamRank;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class PlayerTeam extends AbstractTeam {
    private String playerName;

    public PlayerTeam(TeamManagerImpl manager, UUID playerId, String playerName) {
        super(manager, playerId);
        this.playerName = playerName;
        ranks.put(playerId, TeamRank.OWNER);
    }

    @Override protected String getType() { return "player"; }
    @Override public boolean isPlayerTeam() { return true; }

    @Override public SNBTCompoundTag serializeNBT(HolderLookup.Provider provider) {
        SNBTCompoundTag tag = super.serializeNBT(provider);
        tag.putString("player_name", playerName);
        return tag;
    }

    @Override protected void deserializeNBT(CompoundTag tag) {
        super.deserializeNBT(tag);
        playerName = tag.getString("player_name");
    }
}
