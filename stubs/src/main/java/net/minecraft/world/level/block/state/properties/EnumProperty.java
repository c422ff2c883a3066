// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: only what CopainMods uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    /**
     * No empty-list check, unlike Minecraft, which throws.
     */
    protected EnumProperty(String name, Class<T> type, Collection<T> values) { super(name, type); this.values = List.copyOf(values); }
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) { return new EnumProperty<>(name, type, List.of(type.getEnumConstants())); }
    @Override public Collection<T> getPossibleValues() { return values; }
}
