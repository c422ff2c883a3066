// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what CopainMods uses.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private boolean onGround;
    private boolean removed;
    private int remainingFireTicks;
    public float fallDistance;
    public PlayerTeam team;
    private Entity vehicle;
    private CompoundTag persistentData = new CompoundTag();

    protected Entity(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        return server != null ? server.registryAccess() : RegistryAccess.EMPTY;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.clamp(xRot, -90.0F, 90.0F);
    }

    public Direction getDirection() {
        Direction[] byYaw = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
        return byYaw[(int) Math.floor(yRot / 90.0 + 0.5) & 3];
    }

    /**
     * Fixed at zero for every entity here; Minecraft takes it from the entity's pose and size.
     */
    public float getEyeHeight() {
        return 0.0F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    /**
     * partialTicks is ignored; Minecraft interpolates pitch and yaw with it.
     */
    public Vec3 getViewVector(float partialTicks) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * Always a 0.6 wide, 1.8 tall box here; Minecraft uses each entity's own dimensions.
     */
    public AABB getBoundingBox() {
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    /**
     * Always succeeds and only records the vehicle; Minecraft can refuse and also adds this to the
     * vehicle's passengers.
     */
    public boolean startRiding(Entity vehicle) {
        this.vehicle = vehicle;
        return true;
    }

    public void stopRiding() {
        vehicle = null;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void clearFire() {
        remainingFireTicks = Math.min(0, remainingFireTicks);
    }

    public PlayerTeam getTeam() {
        return team;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    protected int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public HitResult pick(double distance, float partialTicks, boolean fluids) {
        Vec3 from = getEyePosition(), dir = getViewVector(partialTicks);
        Vec3 to = from.add(dir.x * distance, dir.y * distance, dir.z * distance);
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Fire", remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putUUID("UUID", uuid);
        tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    /** Reads back what {@link #saveWithoutId} wrote; here only the persistent data and what subclasses read. */
    public void load(CompoundTag tag) {
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
