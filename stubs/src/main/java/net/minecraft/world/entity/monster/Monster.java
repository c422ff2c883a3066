// Stand-in for Minecraft's net.minecraft.world.entity.monster.Monster: only what CopainMods uses.
package net.minecraft.world.entity.monster;

public class Monster {
}
