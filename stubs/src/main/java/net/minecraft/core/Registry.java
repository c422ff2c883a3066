// Stand-in for Minecraft's net.minecraft.core.Registry: only what CopainMods uses.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    T get(ResourceLocation id);
    ResourceLocation getKey(T value);
    boolean containsKey(ResourceLocation id);
    T register(ResourceLocation id, T value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }
}
