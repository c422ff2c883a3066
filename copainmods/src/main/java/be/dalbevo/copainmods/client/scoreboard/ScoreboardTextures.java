/*
 * Resolves texture names under copainmods:textures/gui/society/ and draws them in one of two ways:
 * whole and stretched, or as a nine-slice panel whose corners keep a fixed size.
 */
package be.dalbevo.copainmods.client.scoreboard;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class ScoreboardTextures {
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    /**
     * Each name's location is built once and then reused from the cache.
     */
    public static ResourceLocation texture(String name) { return CACHE.computeIfAbsent(name, n -> ResourceLocation.fromNamespaceAndPath("copainmods", "textures/gui/society/" + n + ".png")); }
    public static void image(GuiGraphics graphics, String name, int x, int y, int width, int height, int sourceWidth, int sourceHeight) {
        graphics.blit(texture(name), x, y, width, height, 0, 0, sourceWidth, sourceHeight, sourceWidth, sourceHeight);
    }
    /**
     * Column and row boundaries within the 320×100 section texture: the source slices are 48, 224
     * and 48 wide, and 34, 38 and 28 tall.
     */
    private static final int[] SX = {0,48,272,320}, SY = {0,34,72,100};
    public static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
            // Corners are drawn at 12×6 and the edges stretch between them; a 152×36 row panel
            // gets a 128×24 centre.
            int dx = col == 0 ? x : col == 1 ? x + 12 : x + width - 12, dy = row == 0 ? y : row == 1 ? y + 6 : y + height - 6;
            int dw = col == 1 ? width - 24 : 12, dh = row == 1 ? height - 12 : 6;
            graphics.blit(texture("section"), dx, dy, dw, dh, SX[col], SY[row], SX[col+1]-SX[col], SY[row+1]-SY[row], 320, 100);
        }
    }
}
