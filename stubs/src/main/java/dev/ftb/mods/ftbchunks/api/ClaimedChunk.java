// Stand-in for FTB Chunks's dev.ftb.mods.ftbchunks.api.ClaimedChunk: only what CopainMods uses.
package dev.ftb.mods.ftbchunks.api;

public class ClaimedChunk {
}
