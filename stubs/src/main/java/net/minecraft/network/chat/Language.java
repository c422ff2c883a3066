// Stand-in for Minecraft's language table (net.minecraft.locale.Language): the en_us names of each loaded mod,
// read from its assets/<modid>/lang/en_us.json, as the client and NeoForge's server load them.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

final class Language {
    private static final Map<String, String> NAMES = new HashMap<>();
    private static int loaded = -1;

    private Language() {}

    static synchronized String get(String key) {
        if (loaded != ModList.get().getContainers().size()) {
            loaded = ModList.get().getContainers().size();
            for (ModContainer mod : ModList.get().getContainers()) {
                URL url = Language.class.getClassLoader().getResource("assets/" + mod.getModId() + "/lang/en_us.json");
                if (url == null) continue;
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    NAMES.putAll(new Gson().<Map<String, String>>fromJson(in, new TypeToken<Map<String, String>>() {}.getType()));
                } catch (IOException e) { throw new IllegalStateException("Unreadable " + url, e); }
            }
        }
        // A key no mod defines gives null here, whereas Minecraft's Language.getOrDefault falls
        // back to the key itself.
        return NAMES.get(key);
    }
}
