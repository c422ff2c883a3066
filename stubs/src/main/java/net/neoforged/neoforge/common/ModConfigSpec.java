// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: only what CopainMods uses.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/** Values with defaults, ranges and comments, read from a night-config {@link CommentedConfig} (a TOML file). */
public class ModConfigSpec implements IConfigSpec {
    private record ValueSpec(Supplier<?> defaultSupplier, Predicate<Object> validator, String comment) { }

    private final Map<List<String>, ValueSpec> specs;
    private CommentedConfig loadedConfig;

    private ModConfigSpec(Map<List<String>, ValueSpec> specs) { this.specs = specs; }

    public boolean isLoaded() { return loadedConfig != null; }

    @Override
    public boolean isCorrect(CommentedConfig config) {
        return specs.entrySet().stream().allMatch(e -> e.getValue().validator().test(config.get(e.getKey())));
    }

    @Override
    public int correct(CommentedConfig config) {
        int fixed = 0;
        for (Map.Entry<List<String>, ValueSpec> entry : specs.entrySet()) {
            ValueSpec spec = entry.getValue();
            if (!spec.validator().test(config.get(entry.getKey()))) {
                // Any invalid value, including a number out of range, is reset to its default in
                // this stub; NeoForge clamps an out-of-range number to the nearest bound instead,
                // so 150 in a 0 ~ 100 range becomes 100 there but the default here.
                config.set(entry.getKey(), spec.defaultSupplier().get());
                fixed++;
            }
            if (spec.comment() != null) config.setComment(entry.getKey(), spec.comment());
        }
        return fixed;
    }

    @Override
    public void acceptConfig(CommentedConfig config) { loadedConfig = config; }

    public static class Builder {
        private final Map<List<String>, ValueSpec> specs = new LinkedHashMap<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }

        public Builder push(String path) { currentPath.addAll(split(path)); return this; }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.removeLast();
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), () -> defaultValue), v -> v instanceof Boolean, null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), () -> defaultValue),
                    v -> (v instanceof Integer || v instanceof Long) && ((Number) v).longValue() >= min && ((Number) v).longValue() <= max,
                    "Range: " + min + " ~ " + max);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), () -> defaultValue),
                    v -> (v instanceof Integer || v instanceof Long) && ((Number) v).longValue() >= min && ((Number) v).longValue() <= max,
                    "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), () -> defaultValue),
                    v -> v instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    "Range: " + min + " ~ " + max);
        }

        /**
         * newElementSupplier is ignored by this stub; NeoForge keeps it to make the value for an
         * element newly added in the config screen.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                     Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(fullPath(path), () -> defaultValue),
                    v -> v instanceof List<?> list && list.stream().allMatch(elementValidator), null);
        }

        private <V extends ConfigValue<?>> V add(V value, Predicate<Object> validator, String range) {
            String text = comment == null ? range : range == null ? comment : comment + "\n" + range;
            specs.put(value.getPath(), new ValueSpec(value.defaultSupplier, validator, text));
            values.add(value);
            comment = null;
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private static List<String> split(String path) { return Arrays.asList(path.split("\\.")); }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(new LinkedHashMap<>(specs));
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        final Supplier<T> defaultSupplier;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        public List<String> getPath() { return path; }
        public T getDefault() { return defaultSupplier.get(); }

        @SuppressWarnings("unchecked")
        protected T convert(Object raw) { return (T) raw; }

        @Override
        public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            if (spec.loadedConfig == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            Object raw = spec.loadedConfig.get(path);
            return raw == null ? defaultSupplier.get() : convert(raw);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) { super(path, defaultSupplier); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier) { super(path, defaultSupplier); }
        @Override protected Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, Supplier<Long> defaultSupplier) { super(path, defaultSupplier); }
        @Override protected Long convert(Object raw) { return ((Number) raw).longValue(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier) { super(path, defaultSupplier); }
        @Override protected Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }
}
