// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: only what CopainMods uses (the clipboard).
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * In memory, starting empty; the real handler reads and writes the system clipboard.
     */
    private String clipboard = "";

    public void setClipboard(String text) { clipboard = text; }
    public String getClipboard() { return clipboard; }
}
