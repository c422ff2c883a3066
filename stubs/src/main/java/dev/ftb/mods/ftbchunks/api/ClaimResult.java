// Stand-in for FTB Chunks's dev.ftb.mods.ftbchunks.api.ClaimResult: only what CopainMods uses.
package dev.ftb.mods.ftbchunks.api;

public class ClaimResult {
}
