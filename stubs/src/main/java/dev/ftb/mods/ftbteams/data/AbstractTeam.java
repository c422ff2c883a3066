// Small working replacement of FTB Teams' dev.ftb.mods.ftbteams.data.AbstractTeam, written from CopainMods' calls.
package dev.ftb.mods.ftbteams.data;

import dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamRank;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class AbstractTeam implements Team {
    protected final TeamManagerImpl manager;
    protected final UUID id;
    protected final Map<UUID, TeamRank> ranks = new LinkedHashMap<>();

    protected AbstractTeam(TeamManagerImpl manager, UUID id) { this.manager = manager; this.id = id; }

    protected abstract String getType();

    @Override public UUID getId() { return id; }
    @Override public boolean isValid() { return manager.getTeamByID(id).orElse(null) == this; }
    @Override public boolean isPlayerTeam() { return false; }
    @Override public boolean isPartyTeam() { return false; }
    @Override public boolean isServerTeam() { return false; }
    @Override public TeamRank getRankForPlayer(UUID playerId) { return ranks.getOrDefault(playerId, TeamRank.NONE); }

    public SNBTCompoundTag serializeNBT(HolderLookup.Provider provider) {
        SNBTCompoundTag tag = new SNBTCompoundTag();
        tag.putString("id", id.toString());
        tag.putString("type", getType());
        CompoundTag rankTag = new CompoundTag();
        ranks.forEach((player, rank) -> rankTag.putString(player.toString(), rank.name().toLowerCase(Locale.ROOT)));
        tag.put("ranks", rankTag);
        return tag;
    }

    protected void deserializeNBT(CompoundTag tag) {
        ranks.clear();
        CompoundTag rankTag = tag.getCompound("ranks");
        for (String player : rankTag.getAllKeys()) ranks.put(UUID.fromString(player), TeamRank.valueOf(rankTag.getString(player).toUpperCase(Locale.ROOT)));
    }
}
