// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only what CopainMods uses (the client's view of a dimension).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }
}
