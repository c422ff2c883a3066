// Stand-in for FTB Library's dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag: only what CopainMods uses.
package dev.ftb.mods.ftblibrary.snbt;

public class SNBTCompoundTag {
}
