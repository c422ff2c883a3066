/*
 * Stores, as world saved data, the local map from player UUID to a linked name and Discord id.
 * save writes a version number plus one compound per UUID. load refuses any other version and any
 * malformed row by throwing, and it flags data read from disk as validated.
 */
package be.dalbevo.copainmods.whitelist;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public final class WhitelistData extends SavedData {
    public record Link(String name, String discordId) {
    }

    /**
     * New instances start empty and unvalidated; instances read from disk go through the checks in
     * load.
     */
    public static final SavedData.Factory<WhitelistData> FACTORY = new SavedData.Factory<>(
            WhitelistData::new,
            WhitelistData::load);

    /**
     * Insertion order sets the order rows are saved in and which entry the name search in the
     * commands finds first.
     */
    public final Map<UUID, Link> links = new LinkedHashMap<>();
    /**
     * Stays false on an instance the factory creates empty. load sets it to true only after every
     * row has passed its checks.
     */
    boolean validated;

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", 1);
        CompoundTag values = new CompoundTag();
        links.forEach((id, link) -> {
            CompoundTag row = new CompoundTag();
            row.putString("name", link.name());
            row.putString("discord", link.discordId());
            values.put(id.toString(), row);
        });
        tag.put("links", values);
        return tag;
    }

    private static WhitelistData load(
            CompoundTag tag,
            HolderLookup.Provider registries) {
        if (tag.getInt("version") != 1) {
            throw new IllegalStateException("Version des liaisons whitelist inconnue.");
        }
        WhitelistData data = new WhitelistData();
        CompoundTag values = tag.getCompound("links");
        for (String key : values.getAllKeys()) {
            CompoundTag row = values.getCompound(key);
            String name = row.getString("name");
            String discord = row.getString("discord");
            // Names must be 3–16 letters, digits or underscores, and ids 17–20 digits. For
            // example, "Steve_01" paired with an 18-digit id passes. A single bad row throws and
            // aborts the whole load instead of being skipped, and a key that is not a valid UUID
            // also throws in UUID.fromString.
            if (!name.matches("[A-Za-z0-9_]{3,16}")
                    || !discord.matches("[0-9]{17,20}")) {
                throw new IllegalStateException("Liaison whitelist invalide.");
            }
            data.links.put(UUID.fromString(key), new Link(name, discord));
        }
        data.validated = true;
        return data;
    }
}
