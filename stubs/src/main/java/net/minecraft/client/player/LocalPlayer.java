// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only what CopainMods uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, new BlockPos(0, 64, 0), 0, profile);
        this.connection = connection;
    }

    private PlayerInfo info() {
        PlayerInfo info = connection.getPlayerInfo(getUUID());
        // Adds missing PlayerInfo to the tab list; Minecraft's client player never does, treating
        // missing info as neither spectator nor creative.
        if (info == null) connection.addPlayerInfo(info = new PlayerInfo(getGameProfile(), false));
        return info;
    }

    public PlayerSkin getSkin() { return info().getSkin(); }
    @Override public boolean isSpectator() { return info().getGameMode() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return info().getGameMode() == GameType.CREATIVE; }
}
