// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: a plain map from id to object.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    // defaultKey: the entry get() answers for an unknown id (air for blocks and items), or null.
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) { this.key = key; this.defaultKey = defaultKey; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    /**
     * Minecraft has this fallback only in its defaulted registry; a plain one gives null.
     */
    @Override public T get(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultKey == null ? value : byId.get(defaultKey);
    }
    @Override public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null || defaultKey == null ? id : defaultKey;
    }
    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    /**
     * Registration is allowed any time here; Minecraft's registry throws once frozen after
     * loading.
     */
    @Override public synchronized T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }
    @Override public Iterator<T> iterator() { return java.util.List.copyOf(byId.values()).iterator(); }
}
