// Stand-in for FTB Library's dev.ftb.mods.ftblibrary.math.ChunkDimPos: only what CopainMods uses.
package dev.ftb.mods.ftblibrary.math;

public class ChunkDimPos {
}
