// Stand-in for NeoForge's net.neoforged.fml.ModList: only what CopainMods uses.
package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The loaded mods, filled by whoever plays the loader. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    public void add(ModContainer container) { containers.put(container.getModId(), container); }
    public void remove(String modId) { containers.remove(modId); }

    public boolean isLoaded(String modId) { return containers.containsKey(modId); }
    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(containers.get(modId)); }
    public Collection<ModContainer> getContainers() { return containers.values(); }
}
