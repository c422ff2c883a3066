// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: only what CopainMods uses.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;

public class MultiPlayerGameMode {
    private final BiConsumer<Integer, Integer> buttonClicks;

    // buttonClicks takes (containerId, buttonId), as the container button packet would carry them to the server.
    public MultiPlayerGameMode(BiConsumer<Integer, Integer> buttonClicks) { this.buttonClicks = buttonClicks; }

    public void handleInventoryButtonClick(int containerId, int buttonId) { buttonClicks.accept(containerId, buttonId); }
}
