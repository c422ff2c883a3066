// Stand-in for Minecraft's net.minecraft.server.players.UserWhiteListEntry: only what CopainMods uses.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

public class UserWhiteListEntry {
    private final GameProfile user;

    public UserWhiteListEntry(GameProfile user) { this.user = user; }

    public GameProfile getUser() { return user; }
}
