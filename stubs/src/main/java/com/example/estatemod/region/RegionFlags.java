// Small working replacement of EstateMod's com.example.estatemod.region.RegionFlags, written from CopainMods' calls.
package com.example.estatemod.region;

import net.minecraft.nbt.CompoundTag;

public class RegionFlags {
    public boolean tenantCanBuild;
    public boolean tenantCanInteract;
    public boolean protectFromExplosions;
    public boolean pvp;

    public static RegionFlags defaults() {
        RegionFlags flags = new RegionFlags();
        flags.protectFromExplosions = true;
        return flags;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("tenantCanBuild", tenantCanBuild);
        tag.putBoolean("tenantCanInteract", tenantCanInteract);
        tag.putBoolean("protectFromExplosions", protectFromExplosions);
        tag.putBoolean("pvp", pvp);
        return tag;
    }

    public static RegionFlags load(CompoundTag tag) {
        RegionFlags flags = new RegionFlags();
        flags.tenantCanBuild = tag.getBoolean("tenantCanBuild");
        flags.tenantCanInteract = tag.getBoolean("tenantCanInteract");
        flags.protectFromExplosions = tag.getBoolean("protectFromExplosions");
        flags.pvp = tag.getBoolean("pvp");
        return flags;
    }
}
