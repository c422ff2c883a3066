// Stand-in for Minecraft's net.minecraft.world.item.Items: what CopainMods uses, and what the dev host's world verbs drop and hand out.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    // The items of the mod's default admin shop catalog (CommerceService.reloadCatalog), looked up by id.
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new BlockItem(Blocks.OAK_LOG, new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    // What the jobs' blocks drop, and a fish (the dev host's break and fish verbs).
    public static final Item IRON_ORE = register("iron_ore", new BlockItem(Blocks.IRON_ORE, new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item COD = register("cod", new Item(new Item.Properties()));

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
