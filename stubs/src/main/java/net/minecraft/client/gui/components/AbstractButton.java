// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton: only what CopainMods uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_SPACE
                && keyCode != GLFW.GLFW_KEY_KP_ENTER) return false;
        onPress();
        return true;
    }

    /**
     * Drawn as flat fills with the label cut to the width, where Minecraft uses sprites and
     * scrolls a long label.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isHoveredOrFocused() && active ? 0xFFFFFFFF : 0xFF000000);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, active ? 0xFF6F6F6F : 0xFF2C2C2C);
        Font font = Minecraft.getInstance().font;
        String text = font.plainSubstrByWidth(getMessage().getString(), width - 4);
        graphics.drawCenteredString(font, text, getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
