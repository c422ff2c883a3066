// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what CopainMods uses.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private record ScheduledTick(BlockPos pos, Block block, long due) {}

    private final MinecraftServer server;
    private final List<ScheduledTick> scheduled = new ArrayList<>();
    private DimensionDataStorage dataStorage;
    private BlockPos spawnPos = new BlockPos(0, SURFACE + 1, 0);
    private float spawnAngle;
    private int weatherTime;
    private boolean raining, thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(dimension, false); this.server = server; }

    @Override public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            Path root = server.getWorldPath(LevelResource.ROOT);
            var id = dimension().location();
            Path folder = dimension() == OVERWORLD ? root : root.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
            dataStorage = new DimensionDataStorage(new File(folder.toFile(), "data"), server.registryAccess());
        }
        return dataStorage;
    }

    // The level's chunks on disk (<world>/region, or <world>/dimensions/<ns>/<path>/region): read at start, written at stop.
    private Path chunkFile() {
        Path root = server.getWorldPath(LevelResource.ROOT);
        var id = dimension().location();
        // All of a level's blocks go in one blocks.dat file, not in Minecraft's region files.
        return (dimension() == OVERWORLD ? root : root.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath())).resolve("region").resolve("blocks.dat");
    }
    public void loadChunks() {
        try { readChunks(chunkFile(), server.registryAccess()); } catch (IOException e) { throw new UncheckedIOException("Chunks of " + dimension().location() + " unreadable", e); }
    }
    public void saveChunks() {
        try { writeChunks(chunkFile(), server.registryAccess()); } catch (IOException e) { throw new UncheckedIOException("Chunks of " + dimension().location() + " not saved", e); }
    }

    public void setDayTime(long time) { dayTime = time; }
    public BlockPos getSharedSpawnPos() { return spawnPos; }
    public float getSharedSpawnAngle() { return spawnAngle; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { spawnPos = pos.immutable(); spawnAngle = angle; }
    /**
     * clearTime is ignored here, while Minecraft stores it as the clear-weather countdown.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.weatherTime = weatherTime; this.raining = raining; this.thundering = thundering;
    }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }

    public void scheduleTick(BlockPos pos, Block block, int delay) { scheduled.add(new ScheduledTick(pos.immutable(), block, gameTime + delay)); }

    // One game tick: time moves on and the scheduled block ticks that are due run.
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Day time always advances here, while Minecraft leaves it still when the daylight cycle
        // game rule is off.
        dayTime++;
        if (weatherTime > 0 && --weatherTime == 0) { raining = false; thundering = false; }
        List<ScheduledTick> due = scheduled.stream().filter(t -> t.due() <= gameTime).toList();
        scheduled.removeAll(due);
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) state.tick(this, t.pos(), random);
        }
    }
}
