// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: only what CopainMods uses.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Equality here is identity, since equals is not overridden, while Minecraft compares patches by
 * their changes.
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private final Map<DataComponentType<?>, Optional<?>> changes;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) { this.changes = changes; }
    public boolean isEmpty() { return changes.isEmpty(); }
    public int size() { return changes.size(); }
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
        public <T> Builder set(DataComponentType<T> type, T value) { changes.put(type, Optional.of(value)); return this; }
        public Builder remove(DataComponentType<?> type) { changes.put(type, Optional.empty()); return this; }
        public DataComponentPatch build() { return changes.isEmpty() ? EMPTY : new DataComponentPatch(Map.copyOf(changes)); }
    }
}
