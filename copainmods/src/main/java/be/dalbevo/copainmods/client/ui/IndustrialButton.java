/*
 * Renders a button as a notched panel through IndustrialPanel.draw, choosing border and fill by
 * state: disabled takes fixed muted colors, hovered or focused takes a light border and lighter
 * fill, otherwise the accent colors the border.
 */
package be.dalbevo.copainmods.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class IndustrialButton extends Button {
    private final int accent;

    public IndustrialButton(int x, int y, int w, int h, Component text, OnPress action, int accent) {
        super(x, y, w, h, text, action, DEFAULT_NARRATION);
        this.accent = accent;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int border = !active ? 0xFF42596B : (isHoveredOrFocused() ? 0xFFF0F4F7 : accent);
        int fill = !active ? 0xFF17232E : (isHoveredOrFocused() ? 0xFF2C475A : 0xFF203244);
        IndustrialPanel.draw(g, getX(), getY(), getWidth(), getHeight(), border, fill);
        Font font = Minecraft.getInstance().font;
        // The label is cut to the width minus 10 so it clears the border, and the y offset treats
        // text as 8 pixels tall, e.g. height 20 places it at getY() + 6.
        g.drawCenteredString(font, font.plainSubstrByWidth(getMessage().getString(), getWidth() - 10),
                getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2,
                active ? 0xFFF0F4F7 : 0xFFA4B5C2);
    }
}
