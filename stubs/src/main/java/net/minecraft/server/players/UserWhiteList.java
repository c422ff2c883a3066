// Stand-in for Minecraft's net.minecraft.server.players.UserWhiteList: only what CopainMods uses.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

/** whitelist.json: a JSON array of {uuid, name}, saved on every change as vanilla's StoredUserList does. */
public class UserWhiteList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final File file;
    private final Map<String, UserWhiteListEntry> map = new LinkedHashMap<>();

    public UserWhiteList(File file) { this.file = file; }

    public File getFile() { return file; }

    public void add(UserWhiteListEntry entry) {
        map.put(entry.getUser().getId().toString(), entry);
        trySave();
    }

    public void remove(GameProfile profile) {
        map.remove(profile.getId().toString());
        trySave();
    }

    public boolean isWhiteListed(GameProfile profile) { return map.containsKey(profile.getId().toString()); }

    public String[] getUserList() { return map.values().stream().map(entry -> entry.getUser().getName()).toArray(String[]::new); }

    private void trySave() {
        try { save(); } catch (IOException e) { LOGGER.warn("Could not save the list after adding a user.", e); }
    }

    public void save() throws IOException {
        JsonArray array = new JsonArray();
        for (UserWhiteListEntry entry : map.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("uuid", entry.getUser().getId().toString());
            object.addProperty("name", entry.getUser().getName());
            array.add(object);
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) { GSON.toJson(array, writer); }
    }

    public void load() throws IOException {
        if (!file.exists()) return;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            map.clear();
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject object = element.getAsJsonObject();
                // An entry without a valid uuid or name throws here and stops the load; Minecraft
                // skips such entries.
                GameProfile profile = new GameProfile(UUID.fromString(object.get("uuid").getAsString()), object.get("name").getAsString());
                map.put(profile.getId().toString(), new UserWhiteListEntry(profile));
            }
        }
    }
}
