// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only what CopainMods uses (the tab list).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();

    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfoMap.values(); }
    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }
    /**
     * Public here; Minecraft fills this map only from player-info packets.
     */
    public void addPlayerInfo(PlayerInfo info) { playerInfoMap.put(info.getProfile().getId(), info); }
    public void removePlayerInfo(UUID id) { playerInfoMap.remove(id); }
}
