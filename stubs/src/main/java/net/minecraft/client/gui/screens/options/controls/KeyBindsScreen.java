// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.controls.KeyBindsScreen: only what CopainMods uses (a read-only list).
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Key Binds"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title.getString(), width / 2, 8, 0xFFFFFF);
        int y = 24;
        for (KeyMapping mapping : options.keyMappings) {
            int code = mapping.getKey().getValue();
            graphics.drawString(font, mapping.getName(), width / 2 - 150, y, 0xFFFFFF);
            // Shows the raw key code, as a character for 32 to 96 and otherwise as "#" and the
            // number, where Minecraft shows the translated key name.
            graphics.drawString(font, code >= 32 && code <= 96 ? Character.toString(code) : "#" + code, width / 2 + 100, y, 0xFFFFA0);
            y += 12;
        }
    }

    @Override
    public void onClose() { minecraft.setScreen(lastScreen); }
}
