// Small working replacement of FTB Chunks' dev.ftb.mods.ftbchunks.api.ClaimedChunkManager: the claims of every team, saved per team under <world>/ftbchunks.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbchunks.data.ChunkTeamDataImpl;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftblibrary.snbt.SNBT;
import dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class ClaimedChunkManager {
    public static ClaimedChunkManager INSTANCE;
    private final Path directory;
    private final Map<ChunkDimPos, ClaimedChunk> claims = new HashMap<>();
    private final Map<UUID, ChunkTeamDataImpl> teamData = new LinkedHashMap<>();

    public ClaimedChunkManager(MinecraftServer server) {
        this.directory = server.getWorldPath(LevelResource.ROOT).resolve("ftbchunks");
    }

    // Server start, after the team manager: reads the saved claims and becomes the live manager.
    public static ClaimedChunkManager start(MinecraftServer server) throws IOException {
        ClaimedChunkManager manager = new ClaimedChunkManager(server);
        if (Files.isDirectory(manager.directory)) {
            try (Stream<Path> files = Files.list(manager.directory)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".snbt"))::iterator) {
                    SNBTCompoundTag tag = SNBT.tryRead(file);
                    Team team = tag == null ? null : FTBTeamsAPI.api().getManager().getTeamByID(UUID.fromString(tag.getString("id"))).orElse(null);
                    if (team != null) ((ChunkTeamDataImpl) manager.getOrCreateData(team)).deserializeNBT(tag);
                }
            }
        }
        INSTANCE = manager;
        return manager;
    }

    public static void stop() {
        if (INSTANCE != null) INSTANCE.teamData.values().forEach(ChunkTeamDataImpl::saveNow);
        INSTANCE = null;
    }

    public Path getDirectory() { return directory; }
    public ClaimedChunk getChunk(ChunkDimPos pos) { return claims.get(pos); }
    public Map<ChunkDimPos, ClaimedChunk> getClaimedChunks() { return claims; }

    public ChunkTeamData getOrCreateData(Team team) {
        return teamData.computeIfAbsent(team.getId(), id -> new ChunkTeamDataImpl(this, team));
    }
}
