// Stand-in for Minecraft's net.minecraft.network.Connection: only what CopainMods uses; keeps what was sent so a host can show it.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class Connection {
    private final List<Packet> sent = new ArrayList<>();
    private Component disconnectReason;

    /**
     * Records the packet, never sends it; the listener runs at once.
     */
    public void send(Packet packet, PacketSendListener listener) {
        if (!isConnected()) return;
        sent.add(packet);
        if (listener != null) listener.onSuccess();
    }

    public void disconnect(Component reason) { if (disconnectReason == null) disconnectReason = reason; }
    public boolean isConnected() { return disconnectReason == null; }
    public Component getDisconnectReason() { return disconnectReason; }
    public List<Packet> getSentPackets() { return sent; }
}
