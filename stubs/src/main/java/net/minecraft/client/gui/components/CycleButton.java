// Stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton: only what CopainMods uses.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.index = Math.max(0, values.indexOf(value));
        this.value = value;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) { return new Builder<>(valueStringifier); }

    public T getValue() { return value; }

    @Override
    public void onPress() {
        // Always steps forward one value and wraps to the first, unlike Minecraft's CycleButton,
        // which steps backward while Shift is held.
        index = (index + 1) % values.size();
        value = values.get(index);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    private void updateMessage() {
        // Joins the name and value as plain strings, so their styles are dropped, unlike
        // Minecraft, which composes them as components.
        setMessage(Component.literal(name.getString() + ": " + valueStringifier.apply(value).getString()));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;

        public Builder(Function<T, Component> valueStringifier) { this.valueStringifier = valueStringifier; }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(new ArrayList<>(values));
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            initialValue = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            T value = initialValue != null ? initialValue : values.getFirst();
            return new CycleButton<>(x, y, width, height, name, values, value, valueStringifier, onValueChange);
        }
    }
}
