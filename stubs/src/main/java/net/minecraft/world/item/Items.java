// Stand-in for Minecraft's net.minecraft.world.item.Items: only what CopainMods uses.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    // The items of the mod's default admin shop catalog (CommerceService.reloadCatalog), looked up by id.
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
