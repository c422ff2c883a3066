// Stand-in for FTB Library's dev.ftb.mods.ftblibrary.snbt.SNBT: only what CopainMods uses.
package dev.ftb.mods.ftblibrary.snbt;

public class SNBT {
}
