// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: only what CopainMods uses.
package net.minecraft.world.level.block.entity;

public class BlockEntityType {
}
