// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: saved data kept per name, read from and written to <name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) { this.dataFolder = dataFolder; this.registries = registries; }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) { data = factory.constructor().get(); set(name, data); }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        if (!cache.containsKey(name)) cache.put(name, read(factory, name));
        return (T) cache.get(name);
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        File file = getDataFile(name);
        if (!file.exists()) return null;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Unlike Minecraft, the tag goes to the deserializer without data fixing, whatever
            // DataVersion it was written with.
            return factory.deserializer().apply(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()).getCompound("data"), registries);
        } catch (Exception e) {
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    public void save() {
        dataFolder.mkdirs();
        cache.forEach((name, data) -> { if (data != null) data.save(getDataFile(name), registries); });
    }

    private File getDataFile(String name) { return new File(dataFolder, name + ".dat"); }
}
