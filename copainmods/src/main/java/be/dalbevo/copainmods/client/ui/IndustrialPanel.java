/*
 * Paints a panel with cut corners from overlapping rectangles: a dark outline, a border color one
 * pixel in, the fill, a light strip near the top and a dark strip near the bottom.
 */
package be.dalbevo.copainmods.client.ui;

import net.minecraft.client.gui.GuiGraphics;

/** Notched-corner panel primitive used by the industrial widgets. */
public final class IndustrialPanel {
    private IndustrialPanel() {
    }

    public static void draw(GuiGraphics g, int x, int y, int w, int h, int border, int fill) {
        // Panels this small cannot hold the 4-pixel corner cuts and inset fill, so nothing is
        // drawn.
        if (w < 12 || h < 9) {
            return;
        }
        g.fill(x + 4, y, x + w - 4, y + h, 0xFF030A10);
        g.fill(x, y + 4, x + w, y + h - 4, 0xFF030A10);
        g.fill(x + 4, y + 1, x + w - 4, y + h - 1, border);
        g.fill(x + 1, y + 4, x + w - 1, y + h - 4, border);
        g.fill(x + 5, y + 4, x + w - 5, y + h - 4, fill);
        g.fill(x + 4, y + 5, x + w - 4, y + h - 5, fill);
        g.fill(x + 6, y + 4, x + w - 6, y + 5, 0xFF5C7C8D); // small reflection
        g.fill(x + 5, y + h - 5, x + w - 5, y + h - 3, 0xFF07121C);
    }
}
