// Stand-in for Minecraft's net.minecraft.network.PacketSendListener: only what CopainMods uses.
package net.minecraft.network;

public interface PacketSendListener {
    void onSuccess();

    static PacketSendListener thenRun(Runnable action) { return action::run; }
}
