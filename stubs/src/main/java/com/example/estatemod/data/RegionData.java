// Small working replacement of EstateMod's com.example.estatemod.data.RegionData: the regions of a world, kept as saved data of the overworld.
package com.example.estatemod.data;

import com.example.estatemod.region.Region;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class RegionData extends SavedData {
    private static final String NAME = "estatemod_regions";
    private final Map<UUID, Region> regions = new LinkedHashMap<>();

    public static RegionData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(RegionData::new, RegionData::load), NAME);
    }

    private static RegionData load(CompoundTag tag, HolderLookup.Provider registries) {
        RegionData data = new RegionData();
        for (Tag element : tag.getList("regions", Tag.TAG_COMPOUND)) {
            Region region = Region.load((CompoundTag) element);
            data.regions.put(region.id(), region);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Region region : regions.values()) list.add(region.save());
        tag.put("regions", list);
        return tag;
    }

    public Collection<Region> all() { return Collections.unmodifiableCollection(regions.values()); }
    public Region byId(UUID id) { return regions.get(id); }

    public Region at(ResourceKey<Level> dimension, BlockPos pos) {
        for (Region region : regions.values()) if (region.contains(dimension, pos)) return region;
        return null;
    }

    public void add(Region region) {
        regions.put(region.id(), region);
        markDirty();
    }

    public void markDirty() { setDirty(); }
}
