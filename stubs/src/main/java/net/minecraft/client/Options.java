// Stand-in for Minecraft's net.minecraft.client.Options: only what CopainMods uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_TAB, "key.categories.multiplayer");
    /**
     * Holds only the player-list key, unlike Minecraft's full list.
     */
    public KeyMapping[] keyMappings = {keyPlayerList};
    public boolean hideGui;
}
