// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: only what CopainMods uses.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** A registry entry named before it exists: get() finds it once the registry has been filled. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, valueName));
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        if (value == null) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
            if (registry == null || !registry.containsKey(key.location())) throw new NullPointerException("Trying to access unbound value: " + key);
            value = (T) registry.get(key.location());
        }
        return value;
    }

    public boolean isBound() {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
        return value != null || registry != null && registry.containsKey(key.location());
    }

    public ResourceLocation getId() { return key.location(); }
    public ResourceKey<R> getKey() { return key; }

    @Override public R value() { return get(); }
    @Override public boolean is(TagKey<R> tag) { return delegate().is(tag); }
    @Override public Stream<TagKey<R>> tags() { return delegate().tags(); }

    @SuppressWarnings("unchecked")
    private Holder<R> delegate() {
        R bound = get();
        if (bound instanceof Block block) return (Holder<R>) block.builtInRegistryHolder();
        if (bound instanceof Item item) return (Holder<R>) item.builtInRegistryHolder();
        // For registries other than blocks and items this gives a direct holder, which has no
        // tags, so is() is false. NeoForge reads tags from the registry's holder for any registry.
        return Holder.direct(bound);
    }

    /**
     * This equals only another DeferredHolder, whereas NeoForge's also equals any reference Holder
     * with the same key.
     */
    @Override public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> other && key == other.key; }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
