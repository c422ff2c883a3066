// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: only what CopainMods uses.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.slf4j.LoggerFactory;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);
    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        // The data version is fixed here, while Minecraft stamps the running game's current
        // version.
        root.putInt("DataVersion", 3955);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            NbtIo.writeCompressed(root, out);
        } catch (IOException e) {
            LoggerFactory.getLogger(SavedData.class).error("Could not save data {}", this, e);
        }
        setDirty(false);
    }

    /**
     * Lacks the data-fix type of Minecraft's Factory.
     */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
