// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: only what CopainMods uses.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        gameModeForPlayer = gameType;
        Abilities abilities = player.getAbilities();
        boolean creative = gameType == GameType.CREATIVE, spectator = gameType == GameType.SPECTATOR;
        // Only the abilities change; Minecraft also tells every player of the new mode.
        abilities.mayfly = creative || spectator;
        abilities.flying = spectator || creative && abilities.flying;
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
        abilities.mayBuild = gameType == GameType.SURVIVAL || creative;
        return true;
    }
}
