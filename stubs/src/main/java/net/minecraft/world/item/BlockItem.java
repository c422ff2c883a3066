// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: only what CopainMods uses.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        // Minecraft fills BY_BLOCK at registration, not in the constructor.
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    protected String descriptionPrefix() {
        return "block";
    }
}
