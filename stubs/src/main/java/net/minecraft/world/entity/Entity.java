// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what CopainMods uses.
package net.minecraft.world.entity;

public class Entity {
}
