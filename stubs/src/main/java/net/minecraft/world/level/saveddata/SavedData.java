// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: only what CopainMods uses.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
