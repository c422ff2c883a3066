// Small working replacement of EvoEconomy's fr.evocraft.evoeconomy.data.EconomyStorage: personal balances in <world>/evoeconomy/economy.json
// (load and save are mixin targets; save writes only its own fields, as EvoEconomy does: a section it does not know, such as
// copainmodsCommerce, is dropped unless CopainMods' EvoStorageMixin takes the save over).
package fr.evocraft.evoeconomy.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class EconomyStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static EconomyStorage instance;
    public Map<String, Long> balances = new HashMap<>();
    private transient Path file;

    public static EconomyStorage get() { return instance; }

    public static void load(MinecraftServer server) {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("evoeconomy/economy.json");
        EconomyStorage storage = null;
        try {
            if (Files.exists(file)) storage = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), EconomyStorage.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
        if (storage == null) storage = new EconomyStorage();
        if (storage.balances == null) storage.balances = new HashMap<>();
        storage.file = file;
        instance = storage;
    }

    public long balance(UUID player) { return balances.getOrDefault(player.toString(), 0L); }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }
}
