// Stand-in for Minecraft's net.minecraft.core.Holder: only what CopainMods uses.
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    boolean is(TagKey<T> tag);
    Stream<TagKey<T>> tags();

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public Stream<TagKey<T>> tags() { return Stream.of(); }
    }

    // The holder a block or an item carries; its tags are bound by whoever loads tag data.
    final class Reference<T> implements Holder<T> {
        private final T value;
        private final Set<TagKey<T>> tags = new LinkedHashSet<>();

        public Reference(T value) { this.value = value; }
        @Override public T value() { return value; }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        public void bindTags(Collection<TagKey<T>> bound) { tags.clear(); tags.addAll(bound); }
    }
}
