// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the blocks CopainMods names, stone and air of the flat world, and an ore, a log and a crop for the jobs.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.common.Tags;

/**
 * Only the two blocks passed through tagged carry tags in this stub, though the game also tags
 * others here, such as fire and the campfires.
 */
public class Blocks {
    public static final Block AIR = register("air", Properties.of().air().noCollission());
    public static final Block STONE = register("stone", Properties.of().strength(1.5F, 6.0F));
    public static final Block MAGMA_BLOCK = register("magma_block", Properties.of().strength(0.5F));
    public static final Block CAMPFIRE = register("campfire", Properties.of().strength(2.0F));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", Properties.of().strength(2.0F));
    public static final Block FIRE = register("fire", Properties.of().noCollission().pushReaction(PushReaction.DESTROY));
    public static final Block SOUL_FIRE = register("soul_fire", Properties.of().noCollission().pushReaction(PushReaction.DESTROY));
    public static final Block CACTUS = register("cactus", Properties.of().strength(0.4F).pushReaction(PushReaction.DESTROY));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Properties.of().noCollission().pushReaction(PushReaction.DESTROY));
    public static final Block WITHER_ROSE = register("wither_rose", Properties.of().noCollission().pushReaction(PushReaction.DESTROY));
    public static final Block POWDER_SNOW = register("powder_snow", Properties.of().strength(0.25F));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", Properties.of().strength(1.5F, 3.0F).pushReaction(PushReaction.DESTROY));
    // Natural blocks the jobs pay for, tagged as the game's data packs tag them (c:ores, minecraft:logs).
    public static final Block IRON_ORE = tagged(register("iron_ore", Properties.of().strength(3.0F)), Tags.Blocks.ORES);
    public static final Block OAK_LOG = tagged(register("oak_log", Properties.of().strength(2.0F)), BlockTags.LOGS);
    public static final Block WHEAT = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("wheat"),
            new CropBlock(Properties.of().noCollission().pushReaction(PushReaction.DESTROY)));

    /**
     * Each block gets this single tag, while the game's data packs give these blocks more,
     * mineable tags among them.
     */
    private static Block tagged(Block block, TagKey<Block> tag) {
        block.builtInRegistryHolder().bindTags(java.util.List.of(tag));
        return block;
    }

    private static Block register(String name, Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), new Block(properties));
    }
}
