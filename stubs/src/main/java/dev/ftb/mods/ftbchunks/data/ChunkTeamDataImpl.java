// Small working replacement of FTB Chunks' dev.ftb.mods.ftbchunks.data.ChunkTeamDataImpl: a team's claims, saved to <world>/ftbchunks/<team>.snbt.
package dev.ftb.mods.ftbchunks.data;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimResult;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftblibrary.snbt.SNBT;
import dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag;
import dev.ftb.mods.ftbteams.api.Team;
import java.nio.file.Path;
import java.util.Comparator;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ChunkTeamDataImpl implements ChunkTeamData {
    private final ClaimedChunkManager manager;
    private final Team team;

    public ChunkTeamDataImpl(ClaimedChunkManager manager, Team team) { this.manager = manager; this.team = team; }

    @Override public Team getTeam() { return team; }

    @Override public ClaimResult claim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly) {
        // Unlike FTB Chunks, no per-team claim limit is checked, so an existing claim is the only
        // refusal.
        if (manager.getChunk(pos) != null) return ClaimResult.StandardProblem.ALREADY_CLAIMED;
        if (checkOnly) return ClaimResult.success();
        ClaimedChunk chunk = new ClaimedChunk(this, pos, System.currentTimeMillis());
        manager.getClaimedChunks().put(pos, chunk);
        saveNow();
        return chunk;
    }

    public ClaimResult unclaim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly, boolean adminOverride) {
        ClaimedChunk chunk = manager.getChunk(pos);
        if (chunk == null) return ClaimResult.StandardProblem.NOT_CLAIMED;
        if (chunk.getTeamData() != this && !adminOverride) return ClaimResult.StandardProblem.NOT_OWNER;
        if (checkOnly) return ClaimResult.success();
        manager.getClaimedChunks().remove(pos);
        if (chunk.getTeamData() instanceof ChunkTeamDataImpl owner) owner.saveNow();
        return chunk;
    }

    public Path getFile() { return manager.getDirectory().resolve(team.getId() + ".snbt"); }

    public SNBTCompoundTag serializeNBT() {
        SNBTCompoundTag tag = new SNBTCompoundTag();
        tag.putString("id", team.getId().toString());
        CompoundTag chunks = new CompoundTag();
        manager.getClaimedChunks().values().stream().filter(c -> c.getTeamData() == this)
                .sorted(Comparator.comparing((ClaimedChunk c) -> c.getPos().dimension().location().toString())
                        .thenComparingInt(c -> c.getPos().x()).thenComparingInt(c -> c.getPos().z()))
                .forEach(c -> {
                    String dimension = c.getPos().dimension().location().toString();
                    ListTag list = chunks.getList(dimension, Tag.TAG_COMPOUND);
                    if (!chunks.contains(dimension)) chunks.put(dimension, list);
                    CompoundTag entry = new CompoundTag();
                    entry.putInt("x", c.getPos().x());
                    entry.putInt("z", c.getPos().z());
                    entry.putLong("time", c.getTimeClaimed());
                    list.add(entry);
                });
        tag.put("chunks", chunks);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        CompoundTag chunks = tag.getCompound("chunks");
        for (String dimension : chunks.getAllKeys()) {
            for (Tag element : chunks.getList(dimension, Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) element;
                ChunkDimPos pos = new ChunkDimPos(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)), entry.getInt("x"), entry.getInt("z"));
                manager.getClaimedChunks().put(pos, new ClaimedChunk(this, pos, entry.getLong("time")));
            }
        }
    }

    public void saveNow() { SNBT.write(getFile(), serializeNBT()); }
}
