// Stand-in for Minecraft's net.minecraft.world.level.Level: a flat world (stone up to y=63, air above) with the changed blocks and the block entities in maps, saved to the level's region folder and read back.
package net.minecraft.world.level;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int SURFACE = 63;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this.dimension = dimension; this.isClientSide = isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public MinecraftServer getServer() { return null; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    /**
     * The build range here is fixed at -64 to 320 for every dimension, while the game takes it
     * from each dimension type; the Nether, for one, spans 0 to 256.
     */
    @Override public int getMinBuildHeight() { return -64; }
    @Override public int getMaxBuildHeight() { return 320; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    // The flat world keeps every chunk loaded.
    @Override public boolean hasChunkAt(BlockPos pos) { return true; }
    @Override public ChunkAccess getChunk(BlockPos pos) { return getChunkAt(pos); }
    /**
     * This builds a new LevelChunk on each call, unlike the game, which hands back the one loaded
     * chunk object, so two calls never give the same instance here.
     */
    public LevelChunk getChunkAt(BlockPos pos) { return new LevelChunk(this, new ChunkPos(pos)); }

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState changed = blocks.get(pos);
        return changed != null ? changed : defaultState(pos);
    }
    private BlockState defaultState(BlockPos pos) {
        return pos.getY() <= SURFACE && !isOutsideBuildHeight(pos) ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    // flags: 1 updates the neighbours (the other bits are for clients and are ignored here).
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state == defaultState(pos)) blocks.remove(pos); else blocks.put(pos, state);
        if (!isClientSide) old.onRemove(this, pos, state, false);
        else if (old.getBlock() != state.getBlock()) removeBlockEntity(pos);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing != null) existing.setBlockState(state);
            else {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            }
        }
        if ((flags & 1) != 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    /**
     * This stub always places air and ignores isMoving, while the game puts back the block of the
     * fluid that was there, leaving water in place, and sets flag 64 when moving.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction d : Direction.values()) {
            BlockPos next = pos.relative(d);
            getBlockState(next).handleNeighborChanged(this, next, block, pos, false);
        }
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity be) {
        BlockEntity previous = blockEntities.put(be.getBlockPos(), be);
        if (previous != null && previous != be) previous.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        be.onLoad();
    }
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }
    public Map<BlockPos, BlockEntity> blockEntities() { return java.util.Collections.unmodifiableMap(blockEntities); }
    public Map<BlockPos, BlockState> changedBlocks() { return java.util.Collections.unmodifiableMap(blocks); }

    /**
     * Every solid block counts as a full cube here, and entities and the world border are not
     * checked, unlike the game's check against collision shapes.
     */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
                    if (getBlockState(new BlockPos(x, y, z)).isSolid()) return false;
        return true;
    }

    // Follows the ray in small steps and answers the first block that is not air.
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        // The ray is sampled 50 times per block of length, so a 5-block ray takes 250 steps of
        // 0.02, unlike the game's exact walk from cell to cell.
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 50));
        BlockPos previous = BlockPos.containing(from.x, from.y, from.z);
        for (int i = 0; i <= steps; i++) {
            Vec3 at = new Vec3(from.x + dx * i / steps, from.y + dy * i / steps, from.z + dz * i / steps);
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            // Any block other than air stops the ray, fire and crops included, whatever the
            // ClipContext mode.
            if (!getBlockState(pos).isAir()) {
                Direction face = Direction.UP;
                // The face is the side that touches the cell sampled just before; a diagonal jump
                // matches no side and leaves UP.
                for (Direction d : Direction.values()) if (pos.relative(d).equals(previous)) face = d;
                return new BlockHitResult(at, face, pos, i == 0);
            }
            previous = pos;
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
    }

    // NeoForge ILevelExtension: the stand-in keeps no capability cache.
    public void invalidateCapabilities(BlockPos pos) {}
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    // The chunks on disk, as the region files keep them: each changed block (its id and property values) with its block entity.
    protected void writeChunks(Path file, HolderLookup.Provider registries) throws IOException {
        CompoundTag root = new CompoundTag();
        blocks.forEach((pos, state) -> {
            CompoundTag entry = new CompoundTag(), values = new CompoundTag();
            entry.putString("block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            state.getValues().forEach((property, value) -> values.putString(property.getName(), String.valueOf(value)));
            entry.put("properties", values);
            BlockEntity be = blockEntities.get(pos);
            if (be != null) entry.put("blockEntity", be.saveWithFullMetadata(registries));
            root.put(Long.toString(pos.asLong()), entry);
        });
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) { NbtIo.writeCompressed(root, out); }
    }
    // Read back at start: the blocks are set as they were, then each block entity is loaded and added (onLoad).
    protected void readChunks(Path file, HolderLookup.Provider registries) throws IOException {
        if (!Files.exists(file)) return;
        CompoundTag root;
        try (InputStream in = Files.newInputStream(file)) { root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()); }
        for (String key : root.getAllKeys()) {
            CompoundTag entry = root.getCompound(key), values = entry.getCompound("properties");
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getString("block")));
            if (block == null) continue;
            Map<Property<?>, Comparable<?>> state = new LinkedHashMap<>(block.defaultBlockState().getValues());
            for (Property<?> property : block.getStateDefinition().getProperties())
                for (Comparable<?> value : property.getPossibleValues()) if (String.valueOf(value).equals(values.getString(property.getName()))) state.put(property, value);
            BlockPos pos = BlockPos.of(Long.parseLong(key));
            blocks.put(pos, block.getStateDefinition().state(state));
            BlockEntity be = entry.contains("blockEntity") ? BlockEntity.loadStatic(pos, blocks.get(pos), entry.getCompound("blockEntity"), registries) : null;
            if (be != null) setBlockEntity(be);
        }
    }

}
