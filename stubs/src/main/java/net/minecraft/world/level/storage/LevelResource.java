// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: only what CopainMods uses.
package net.minecraft.world.level.storage;

public class LevelResource {
}
