// Small working replacement of FTB Chunks' dev.ftb.mods.ftbchunks.api.ClaimedChunk: one claimed chunk, also the successful result of a claim.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public class ClaimedChunk implements ClaimResult {
    private final ChunkTeamData teamData;
    private final ChunkDimPos pos;
    private final long timeClaimed;

    public ClaimedChunk(ChunkTeamData teamData, ChunkDimPos pos, long timeClaimed) { this.teamData = teamData; this.pos = pos; this.timeClaimed = timeClaimed; }

    public ChunkTeamData getTeamData() { return teamData; }
    public ChunkDimPos getPos() { return pos; }
    public long getTimeClaimed() { return timeClaimed; }

    @Override public boolean isSuccess() { return true; }
    @Override public String getResultId() { return "ok"; }
}
