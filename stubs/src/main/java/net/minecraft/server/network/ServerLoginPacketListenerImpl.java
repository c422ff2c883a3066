// Stand-in for Minecraft's net.minecraft.server.network.ServerLoginPacketListenerImpl: only what CopainMods uses.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** One login: the profile is verified on each tick until it is accepted or the connection is refused (mixin target). */
public class ServerLoginPacketListenerImpl {
    public enum State { HELLO, VERIFYING, ACCEPTED, REFUSED }

    private final MinecraftServer server;
    private final Connection connection;
    private volatile State state = State.HELLO;
    private GameProfile authenticatedProfile;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    /**
     * The given profile is taken as authenticated; in online mode Minecraft first does encryption
     * and a session check.
     */
    public void handleHello(GameProfile profile) {
        authenticatedProfile = profile;
        state = State.VERIFYING;
    }

    public void tick() {
        if (state == State.VERIFYING) verifyLoginAndFinishConnectionSetup(authenticatedProfile);
    }

    private void verifyLoginAndFinishConnectionSetup(GameProfile profile) {
        Component refusal = server.getPlayerList().canPlayerLogin(profile);
        if (refusal != null) {
            state = State.REFUSED;
            connection.disconnect(refusal);
        } else {
            state = State.ACCEPTED;
        }
    }

    public State getState() { return state; }
    public GameProfile getAuthenticatedProfile() { return authenticatedProfile; }
}
