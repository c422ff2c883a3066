// Small working replacement of FTB Teams' dev.ftb.mods.ftbteams.data.TeamManagerImpl: one player team per player, saved as SNBT under <world>/ftbteams.
package dev.ftb.mods.ftbteams.data;

import dev.ftb.mods.ftblibrary.snbt.SNBT;
import dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class TeamManagerImpl implements TeamManager {
    public static TeamManagerImpl INSTANCE;
    private final MinecraftServer server;
    private final Path directory;
    private final Map<UUID, AbstractTeam> teams = new LinkedHashMap<>();
    private UUID id = UUID.randomUUID();

    public TeamManagerImpl(MinecraftServer server) {
        this.server = server;
        this.directory = server.getWorldPath(LevelResource.ROOT).resolve("ftbteams");
    }

    // Server start: reads the saved teams and becomes the live manager.
    public static TeamManagerImpl start(MinecraftServer server) throws IOException {
        TeamManagerImpl manager = new TeamManagerImpl(server);
        manager.load();
        INSTANCE = manager;
        return manager;
    }

    public static void stop() {
        if (INSTANCE != null) INSTANCE.saveNow();
        INSTANCE = null;
    }

    public void load() throws IOException {
        SNBTCompoundTag root = SNBT.tryRead(directory.resolve("ftbteams.snbt"));
        if (root != null && !root.getString("id").isEmpty()) id = UUID.fromString(root.getString("id"));
        // Only the player folder is read, because FTB Teams' party and server teams are never
        // loaded or created in this stub.
        Path players = directory.resolve("player");
        if (!Files.isDirectory(players)) return;
        try (Stream<Path> files = Files.list(players)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".snbt"))::iterator) {
                SNBTCompoundTag tag = SNBT.tryRead(file);
                if (tag == null) continue;
                PlayerTeam team = new PlayerTeam(this, UUID.fromString(tag.getString("id")), "");
                team.deserializeNBT(tag);
                teams.put(team.getId(), team);
            }
        }
    }

    @Override public Optional<Team> getTeamByID(UUID teamId) { return Optional.ofNullable(teams.get(teamId)); }

    @Override public Optional<Team> getTeamForPlayer(ServerPlayer player) {
        // This always gives the player's own team, whereas FTB Teams gives the party team when the
        // player has joined one.
        AbstractTeam team = teams.get(player.getUUID());
        if (team == null) {
            team = new PlayerTeam(this, player.getUUID(), player.getGameProfile().getName());
            teams.put(team.getId(), team);
            saveNow();
        }
        return Optional.of(team);
    }

    public SNBTCompoundTag serializeNBT() {
        SNBTCompoundTag tag = new SNBTCompoundTag();
        tag.putString("id", id.toString());
        return tag;
    }

    public void saveNow() {
        SNBT.write(directory.resolve("ftbteams.snbt"), serializeNBT());
        for (AbstractTeam team : teams.values())
            SNBT.write(directory.resolve(team.getType()).resolve(team.getId() + ".snbt"), team.serializeNBT(server.registryAccess()));
    }
}
