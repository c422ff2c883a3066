// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what CopainMods uses.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents");

    /**
     * These types are in no registry and have no codec; Minecraft's are registered and persist
     * through codecs.
     */
    private static <T> DataComponentType<T> register(String name) {
        return new DataComponentType<>() { @Override public String toString() { return "minecraft:" + name; } };
    }
    private DataComponents() {}
}
