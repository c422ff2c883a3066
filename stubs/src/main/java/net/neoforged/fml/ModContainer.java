// Stand-in for NeoForge's net.neoforged.fml.ModContainer: only what CopainMods uses.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(IModInfo modInfo, IEventBus eventBus) {
        this.modInfo = modInfo;
        this.eventBus = eventBus;
    }

    public String getModId() { return modInfo.getModId(); }
    public IModInfo getModInfo() { return modInfo; }
    public IEventBus getEventBus() { return eventBus; }
    public List<ModConfig> getConfigs() { return configs; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, ModConfig.defaultConfigName(type, getModId()));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        // Only records the config, while NeoForge also registers it with its config tracker, which
        // loads the file.
        configs.add(new ModConfig(type, spec, this, fileName));
    }
}
