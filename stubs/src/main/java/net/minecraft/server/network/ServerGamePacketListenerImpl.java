// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only what CopainMods uses.
package net.minecraft.server.network;

import com.mojang.logging.LogUtils;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public class ServerGamePacketListenerImpl {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final Connection connection;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    public Connection getConnection() { return connection; }

    public void disconnect(Component reason) {
        LOGGER.info("{} lost connection: {}", player.getGameProfile().getName(), reason.getString());
        if (connection != null) connection.disconnect(reason);
        player.disconnect();
        // The player is removed at once here; Minecraft removes them later, when the connection
        // reports it closed.
        server.getPlayerList().remove(player);
    }
}
