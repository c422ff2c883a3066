/*
 * Stores the essentials state in world saved data: named homes per player, warps, a previous
 * position per player, the teleport-request block list, per-player ignore sets and an optional
 * custom spawn. save writes it to NBT tagged version 1, and load accepts only that version.
 * Loading rebuilds every map and runs names and positions back through name() and the Place
 * constructor, so a malformed entry throws while loading. The blocked and ignored sets are merged
 * into one "settings" compound per player.
 */
package be.dalbevo.copainmods.essentials;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class EssentialsData extends SavedData {
    /**
     * Supplies an empty instance when nothing is stored, and load otherwise.
     */
    public static final Factory<EssentialsData> FACTORY = new Factory<>(EssentialsData::new, EssentialsData::load);

    public record Place(String dimension, double x, double y, double z, float yaw, float pitch) {
        /**
         * Every Place, including one read from disk, must have a parseable resource-location
         * dimension, finite values, and |x| and |z| no greater than 30,000,000. y is not bounded.
         */
        public Place {
            if (dimension == null || ResourceLocation.tryParse(dimension) == null
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000) {
                throw new IllegalArgumentException("Position invalide.");
            }
        }

        public static Place of(ServerPlayer p) {
            return new Place(p.level().dimension().location().toString(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        }

        CompoundTag tag() {
            var t = new CompoundTag();
            t.putString("dimension", dimension);
            t.putDouble("x", x);
            t.putDouble("y", y);
            t.putDouble("z", z);
            t.putFloat("yaw", yaw);
            t.putFloat("pitch", pitch);
            return t;
        }

        /**
         * Missing keys read as the NBT defaults, and the constructor then decides whether the
         * result is valid.
         */
        static Place read(CompoundTag t) {
            return new Place(t.getString("dimension"), t.getDouble("x"), t.getDouble("y"),
                t.getDouble("z"), t.getFloat("yaw"), t.getFloat("pitch"));
        }
    }

    final Map<UUID, Map<String, Place>> homes = new LinkedHashMap<>();
    /**
     * The TreeMap keeps warps sorted by name, so /warps lists them alphabetically. Homes keep
     * insertion order.
     */
    final Map<String, Place> warps = new TreeMap<>();
    final Map<UUID, Place> back = new HashMap<>();
    final Set<UUID> blocked = new HashSet<>();
    final Map<UUID, Set<UUID>> ignored = new HashMap<>();
    Place spawn;
    /**
     * Set to true only by load.
     */
    boolean loadedFromDisk;

    /**
     * Accepts 1 to 32 characters from letters, digits, _ and -, then lowercases. "Mine_1" becomes
     * "mine_1", and "a b" throws.
     */
    public static String name(String value) {
        if (!value.matches("[a-zA-Z0-9_-]{1,32}")) {
            throw new IllegalArgumentException("Nom : 1 à 32 lettres, chiffres, _ ou -.");
        }
        return value.toLowerCase(Locale.ROOT);
    }

    private static CompoundTag places(Map<String, Place> values) {
        var t = new CompoundTag();
        values.forEach((k, v) -> t.put(k, v.tag()));
        return t;
    }

    private static Map<String, Place> places(CompoundTag t) {
        var map = new LinkedHashMap<String, Place>();
        // Stored keys are validated and lowercased again when read.
        for (String k : t.getAllKeys()) map.put(name(k), Place.read(t.getCompound(k)));
        return map;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider provider) {
        t.putInt("version", 1);
        var h = new CompoundTag();
        homes.forEach((id, m) -> h.put(id.toString(), places(m)));
        t.put("homes", h);
        t.put("warps", places(warps));
        var b = new CompoundTag();
        back.forEach((id, p) -> b.put(id.toString(), p.tag()));
        t.put("back", b);
        if (spawn != null) t.put("spawn", spawn.tag());

        var settings = new CompoundTag();
        // Takes the union of both sets, so a player with only a block flag or only an ignore list
        // still gets an entry.
        var ids = new HashSet<UUID>(blocked);
        ids.addAll(ignored.keySet());
        for (UUID id : ids) {
            var s = new CompoundTag();
            s.putBoolean("blocked", blocked.contains(id));
            // Ignored UUIDs are joined with commas. An empty set is written as an empty string,
            // which load skips.
            s.putString("ignored", String.join(",", ignored.getOrDefault(id, Set.of()).stream().map(UUID::toString).toList()));
            settings.put(id.toString(), s);
        }
        t.put("settings", settings);
        return t;
    }

    private static EssentialsData load(CompoundTag t, HolderLookup.Provider provider) {
        // A missing version reads as 0 and stops the load just like an unknown one.
        if (t.getInt("version") != 1) {
            throw new IllegalStateException("Version Essentials inconnue : arrêt du chargement.");
        }
        var d = new EssentialsData();
        d.loadedFromDisk = true;
        var h = t.getCompound("homes");
        for (String k : h.getAllKeys()) d.homes.put(UUID.fromString(k), places(h.getCompound(k)));
        d.warps.putAll(places(t.getCompound("warps")));
        var b = t.getCompound("back");
        for (String k : b.getAllKeys()) d.back.put(UUID.fromString(k), Place.read(b.getCompound(k)));
        if (t.contains("spawn")) d.spawn = Place.read(t.getCompound("spawn"));
        var settings = t.getCompound("settings");
        for (String k : settings.getAllKeys()) {
            UUID id = UUID.fromString(k);
            var s = settings.getCompound(k);
            if (s.getBoolean("blocked")) d.blocked.add(id);
            var ignored = new HashSet<UUID>();
            if (!s.getString("ignored").isEmpty()) {
                for (String v : s.getString("ignored").split(",")) ignored.add(UUID.fromString(v));
            }
            // Every settings entry receives an ignored set, which may be empty.
            d.ignored.put(id, ignored);
        }
        return d;
    }
}
