// Stand-in for FTB Chunks's dev.ftb.mods.ftbchunks.data.ChunkTeamDataImpl: only what CopainMods uses.
package dev.ftb.mods.ftbchunks.data;

public class ChunkTeamDataImpl {
}
