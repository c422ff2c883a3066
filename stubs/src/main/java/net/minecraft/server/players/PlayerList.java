// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only what CopainMods uses.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final UserWhiteList whitelist;
    private boolean doWhiteList;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.whitelist = new UserWhiteList(server.getServerDirectory().resolve("whitelist.json").toFile());
        reloadWhiteList();
    }

    /** Vanilla's login check, reduced to the whitelist. Null means the player may join. */
    public Component canPlayerLogin(GameProfile profile) {
        return isWhiteListed(profile) ? null : Component.literal("You are not white-listed on this server!");
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        server.getProfileCache().add(player.getGameProfile());
        load(player);
        player.connection = new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        // Only logged; Minecraft also broadcasts the join message to every player.
        LOGGER.info("{} joined the game", player.getGameProfile().getName());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
        // Only logged; no leave message reaches the other players here.
        LOGGER.info("{} left the game", player.getGameProfile().getName());
    }

    /** Vanilla's PlayerDataStorage: {@code <world>/playerdata/<uuid>.dat}, gzipped NBT of {@code saveWithoutId}, read at join. */
    private Path dataFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.ROOT).resolve("playerdata/" + player.getStringUUID() + ".dat");
    }

    private void load(ServerPlayer player) {
        if (!Files.exists(dataFile(player))) return;
        try (InputStream in = Files.newInputStream(dataFile(player))) {
            player.load(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            LOGGER.warn("Failed to load player data for {}", player.getGameProfile().getName(), e);
        }
    }

    /** Written when the player leaves (after the logout event, as NeoForge does), so at stop too: a temporary file, then moved over. */
    protected void save(ServerPlayer player) {
        // No .dat_old backup is kept, unlike Minecraft's player data storage.
        Path file = dataFile(player), tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(tmp)) { NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), out); }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.warn("Failed to save player data for {}", player.getGameProfile().getName(), e);
        }
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) player.connection.disconnect(Component.literal("Server closed"));
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) {
            if (overlay) player.displayClientMessage(message, true);
            else player.sendSystemMessage(message);
        }
    }

    public UserWhiteList getWhiteList() { return whitelist; }
    public String[] getWhiteListNames() { return whitelist.getUserList(); }
    public boolean isUsingWhitelist() { return doWhiteList; }
    public void setUsingWhiteList(boolean whitelistEnabled) { doWhiteList = whitelistEnabled; }
    /**
     * Operators get no bypass here, while in Minecraft an operator may join without being on the
     * list.
     */
    public boolean isWhiteListed(GameProfile profile) { return !doWhiteList || whitelist.isWhiteListed(profile); }

    public void reloadWhiteList() {
        try { whitelist.load(); } catch (IOException e) { LOGGER.warn("Failed to load white-list: ", e); }
    }
}
