/*
 * Serialises commerce storage to pretty-printed JSON and writes it through AtomicBundle, while
 * keeping any extension section already in the file. recover should run at startup; it turns an
 * I/O failure into an IllegalStateException so that startup fails instead of continuing. save
 * refuses to write while a recovery journal exists.
 */
package be.dalbevo.copainmods.commerce;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class CommercePersistence {
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String EXTENSION = "copainmodsCommerce";

    private CommercePersistence() {}

    public static void recover(MinecraftServer server) {
        try { AtomicBundle.recover(server.getWorldPath(LevelResource.ROOT)); }
        catch (IOException ex) { throw new IllegalStateException("Reprise économique impossible; démarrage refusé", ex); }
    }
    public static void save(Object storage, Path file) {
        // A null path makes save do nothing.
        if (file == null) return;
        try {
            // The storage root is the file's grandparent, so the file must sit two directories
            // below it; a journal there means recovery has not finished, and the save fails.
            Path root = file.getParent().getParent();
            if (Files.exists(AtomicBundle.journal(root))) throw new IOException("Reprise économique nécessaire");
            JsonObject doc = JSON.toJsonTree(storage).getAsJsonObject();
            // Keep the extension section already stored in the file.
            if (Files.exists(file)) {
                // The existing file must parse as a JSON object, or the save fails with an
                // exception.
                JsonObject old = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (old.has(EXTENSION)) doc.add(EXTENSION, old.get(EXTENSION));
            }
            AtomicBundle.write(file, JSON.toJson(doc).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ex) { throw new UncheckedIOException("Sauvegarde EvoEconomy non confirmée", ex); }
    }
}
