// Small working replacement of EstateMod's com.example.estatemod.region.Region, written from CopainMods' calls (its setters are mixin targets).
package com.example.estatemod.region;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class Region {
    private final UUID id;
    private final String name;
    private final ResourceKey<Level> dimension;
    private final BlockPos min, max;
    private final RegionFlags flags;
    private final Locks locks = new Locks();
    private UUID owner, tenant;
    private boolean ownerSharedWithTeam, tenantSharedWithTeam;
    private double salePrice, rentAmount;
    private Status status = Status.UNOWNED;

    public Region(UUID id, String name, ResourceKey<Level> dimension, BlockPos min, BlockPos max, RegionFlags flags) {
        this.id = id; this.name = name; this.dimension = dimension; this.flags = flags;
        this.min = new BlockPos(Math.min(min.getX(), max.getX()), Math.min(min.getY(), max.getY()), Math.min(min.getZ(), max.getZ()));
        this.max = new BlockPos(Math.max(min.getX(), max.getX()), Math.max(min.getY(), max.getY()), Math.max(min.getZ(), max.getZ()));
    }

    public UUID id() { return id; }
    public String name() { return name; }
    public ResourceKey<Level> dimension() { return dimension; }
    public BlockPos min() { return min; }
    public BlockPos max() { return max; }
    public RegionFlags flags() { return flags; }
    public Locks locks() { return locks; }
    public UUID owner() { return owner; }
    public UUID tenant() { return tenant; }
    public boolean ownerSharedWithTeam() { return ownerSharedWithTeam; }
    public boolean tenantSharedWithTeam() { return tenantSharedWithTeam; }
    public double salePrice() { return salePrice; }
    public double rentAmount() { return rentAmount; }
    public Status status() { return status; }

    public void setOwner(UUID owner) { this.owner = owner; }
    public void setTenant(UUID tenant) { this.tenant = tenant; }
    public void setOwnerSharedWithTeam(boolean shared) { this.ownerSharedWithTeam = shared; }
    public void setTenantSharedWithTeam(boolean shared) { this.tenantSharedWithTeam = shared; }
    public void setSalePrice(double price) { this.salePrice = price; }
    public void setRentAmount(double amount) { this.rentAmount = amount; }
    public void setStatus(Status status) { this.status = status; }

    public boolean contains(ResourceKey<Level> dimension, BlockPos pos) {
        return this.dimension.equals(dimension) && pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY() && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    public boolean overlaps(Region other) {
        return dimension.equals(other.dimension) && min.getX() <= other.max.getX() && max.getX() >= other.min.getX()
                && min.getY() <= other.max.getY() && max.getY() >= other.min.getY() && min.getZ() <= other.max.getZ() && max.getZ() >= other.min.getZ();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("name", name);
        tag.putString("dimension", dimension.location().toString());
        tag.putLong("min", min.asLong());
        tag.putLong("max", max.asLong());
        tag.put("flags", flags.save());
        tag.put("locks", locks.save());
        if (owner != null) tag.putUUID("owner", owner);
        if (tenant != null) tag.putUUID("tenant", tenant);
        tag.putBoolean("ownerSharedWithTeam", ownerSharedWithTeam);
        tag.putBoolean("tenantSharedWithTeam", tenantSharedWithTeam);
        tag.putDouble("salePrice", salePrice);
        tag.putDouble("rentAmount", rentAmount);
        tag.putString("status", status.name());
        return tag;
    }

    public static Region load(CompoundTag tag) {
        Region r = new Region(tag.getUUID("id"), tag.getString("name"), ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("dimension"))),
                BlockPos.of(tag.getLong("min")), BlockPos.of(tag.getLong("max")), RegionFlags.load(tag.getCompound("flags")));
        r.locks.load(tag.getCompound("locks"));
        r.owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        r.tenant = tag.hasUUID("tenant") ? tag.getUUID("tenant") : null;
        r.ownerSharedWithTeam = tag.getBoolean("ownerSharedWithTeam");
        r.tenantSharedWithTeam = tag.getBoolean("tenantSharedWithTeam");
        r.salePrice = tag.getDouble("salePrice");
        r.rentAmount = tag.getDouble("rentAmount");
        r.status = Status.valueOf(tag.getString("status"));
        return r;
    }

    public enum Status { UNOWNED, FOR_SALE, FOR_RENT, OWNED, RENTED }

    public static class Locks {
        public boolean resell, relet, delete, rename, editFlags;

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("resell", resell);
            tag.putBoolean("relet", relet);
            tag.putBoolean("delete", delete);
            tag.putBoolean("rename", rename);
            tag.putBoolean("editFlags", editFlags);
            return tag;
        }

        void load(CompoundTag tag) {
            resell = tag.getBoolean("resell");
            relet = tag.getBoolean("relet");
            delete = tag.getBoolean("delete");
            rename = tag.getBoolean("rename");
            editFlags = tag.getBoolean("editFlags");
        }
    }
}
