// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: only what CopainMods uses.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;
    private int latency;
    private GameType gameMode = GameType.SURVIVAL;

    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) {
        this.profile = profile;
        // Always the wide default skin, whatever the profile, and enforceSecureChat is ignored;
        // Minecraft's PlayerInfo loads the profile's skin.
        this.skin = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"));
    }

    public GameProfile getProfile() { return profile; }
    public PlayerSkin getSkin() { return skin; }
    public int getLatency() { return latency; }
    public void setLatency(int latency) { this.latency = latency; }
    public GameType getGameMode() { return gameMode; }
    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
}
