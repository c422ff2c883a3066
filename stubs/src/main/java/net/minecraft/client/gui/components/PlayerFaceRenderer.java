// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceRenderer: only what CopainMods uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerFaceRenderer {
    // Face and hat layers of the 64x64 skin texture.
    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.blit(skin.texture(), x, y, size, size, 8, 8, 8, 8, 64, 64);
        graphics.blit(skin.texture(), x, y, size, size, 40, 8, 8, 8, 64, 64);
    }
}
