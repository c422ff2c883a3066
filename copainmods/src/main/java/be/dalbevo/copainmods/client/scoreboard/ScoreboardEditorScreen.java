/*
 * Full-screen editor that lets the player move and resize the scoreboard panel and choose which
 * rows it shows. Every change is written into the shared ScoreboardConfig singleton. When the
 * policy allows customization, init builds a column of buttons. Each button's callback changes the
 * config, saves it, then rebuilds the widgets so the labels show the new state. The panel is drawn
 * live in editing mode every frame, and mouse input either drags it, scrolls the button column or
 * changes the scale; drag changes are saved on release and once more on close.
 */
package be.dalbevo.copainmods.client.scoreboard;

import be.dalbevo.copainmods.client.CoupaingsHud;
import be.dalbevo.copainmods.network.Messages;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ScoreboardEditorScreen extends Screen {
    /**
     * True between a left click inside the panel and the next mouse release; while it is set, drag
     * events move the panel instead of reaching the widgets.
     */
    private boolean dragging;
    /**
     * Mouse position at the previous drag event, so each drag step applies only the movement since
     * the last one.
     */
    private double lastX;
    private double lastY;
    /**
     * Vertical scroll of the button column in pixels, subtracted from every button's y and kept
     * between 0 and the maximum computed in mouseScrolled.
     */
    private int controlsOffset;

    public ScoreboardEditorScreen() { super(Component.literal("Éditeur HUD Les Coupaings")); }

    @Override protected void init() {
        var config = ScoreboardConfig.get();

        // Without customization rights no buttons are created, leaving only the panel preview and
        // the hint text.
        if (!ScoreboardClientData.policy.customize()) return;

        button(
            config.enabled && CoupaingsHud.current != null && CoupaingsHud.current.hud()
                ? "HUD : affiché"
                : "HUD : masqué",
            25,
            () -> {
                // If the view reports the HUD as hidden, flipping the local flag alone would not
                // show it, so the config is forced on and a hub.hud request is sent with a fresh
                // id and no arguments; otherwise only the local flag is toggled.
                if (CoupaingsHud.current != null && !CoupaingsHud.current.hud()) {
                    config.enabled = true;
                    PacketDistributor.sendToServer(
                        new Messages.Request(
                            UUID.randomUUID(), "hub.hud", List.of()
                        )
                    );
                } else {
                    config.enabled = !config.enabled;
                }

                config.save();
            }
        );

        button(
            "Taille −",
            49,
            () -> {
                // No bound is applied here; ScoreboardLayout clamps the stored scale to the policy
                // minimum and maximum when it lays out the panel.
                config.scale -= 0.05F;
                config.save();
            }
        );

        button(
            "Taille +",
            73,
            () -> {
                config.scale += 0.05F;
                config.save();
            }
        );

        String[] names = {
            "Pseudo",
            "Rôle",
            "Argent",
            "Métier",
            "Niveau",
            "En ligne"
        };

        // Rows are 22 px apart starting at 97, so the six toggles cover 97 to 227 and the TAB
        // button follows at 235.
        for (var i = 0; i < 6; i++) {
            var row = i;
            button(
                (config.rows[i] ? "✓ " : "— ") + names[i],
                97 + i * 22,
                () -> {
                    config.rows[row] = !config.rows[row];
                    config.save();
                }
            );
        }

        button(
            "TAB : " + (config.tabEnabled ? "personnalisé" : "vanilla"),
            235,
            () -> {
                config.tabEnabled = !config.tabEnabled;
                config.save();
            }
        );

        button(
            "Réinitialiser",
            259,
            () -> {
                // Reset restores scale, offsets, visibility and every row flag, but leaves the TAB
                // setting and the button scroll untouched.
                config.scale = 1;
                config.offsetX = 8;
                config.offsetY = 40;
                config.enabled = true;

                Arrays.fill(config.rows, true);
                config.save();
            }
        );
    }

    /**
     * Each button sits at x 8, is 135 wide and 20 tall, and is shifted up by controlsOffset; after
     * its callback runs, rebuildWidgets recreates the buttons so their labels and positions are
     * recomputed.
     */
    private void button(String text, int y, Runnable callback) {
        addRenderableWidget(Button.builder(
            Component.literal(text),
            button -> {
                callback.run();
                rebuildWidgets();
            }
        ).bounds(8, y - controlsOffset, 135, 20).build());
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // This translucent fill takes the place of the background, since renderBackground is
        // overridden to draw nothing.
        graphics.fill(
            0,
            0,
            width,
            height,
            0xA0101018
        );

        graphics.drawString(
            font,
            "Déplace le panneau à la souris · molette : taille",
            8,
            8,
            0xFFFFD77A
        );

        // Passing true draws the panel even when the HUD is turned off in the config or by the
        // view, so it can still be placed.
        ScoreboardRenderer.render(
            graphics,
            CoupaingsHud.current,
            true
        );

        super.render(
            graphics,
            mouseX,
            mouseY,
            partialTick
        );
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The hit test uses the same layout calculation as the renderer, so the clickable area
        // matches the drawn panel at its current scale.
        var layout = ScoreboardLayout.calculate(
            width,
            height,
            ScoreboardConfig.get()
        );

        // This check runs before super.mouseClicked, so where the panel overlaps a button, a left
        // click starts a drag instead of pressing the button.
        if (
            ScoreboardClientData.policy.customize()
                && button == 0
                && mouseX >= layout.x()
                && mouseX < layout.x() + layout.width()
                && mouseY >= layout.y()
                && mouseY < layout.y() + layout.height()
        ) {
            dragging = true;
            lastX = mouseX;
            lastY = mouseY;
            return true;
        }

        return super.mouseClicked(
            mouseX,
            mouseY,
            button
        );
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && ScoreboardClientData.policy.customize()) {
            ScoreboardConfig config = ScoreboardConfig.get();

            // offsetX is measured from the right screen edge, so moving the mouse right lowers it:
            // a 10 px move right subtracts 10 and the panel's x grows by 10. offsetY is added to
            // the centred y, so the panel follows the mouse vertically.
            config.offsetX -= (int) Math.round(mouseX - lastX);
            config.offsetY += (int) Math.round(mouseY - lastY);

            lastX = mouseX;
            lastY = mouseY;

            config.normalize();
            return true;
        }

        return super.mouseDragged(
            mouseX,
            mouseY,
            button,
            dragX,
            dragY
        );
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (dragging) {
            dragging = false;
            // Saving once here avoids writing the config on every drag step.
            ScoreboardConfig.get().save();
            return true;
        }

        return super.mouseReleased(
            mouseX,
            mouseY,
            button
        );
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        var canCustomize =
            ScoreboardClientData.policy.customize();

        if (!canCustomize) return false;

        var controlsWidth = 148;

        // 148 covers the button column, which spans x 8 to 143, plus a margin.
        if (mouseX < controlsWidth) {
            // 10 * 29 = 290 px is taken as the column height; on a 240 px tall screen it can
            // scroll up to 50 px, and on screens 290 px or taller not at all.
            var maxScroll = Math.max(
                0,
                10 * 29 - height
            );

            // One wheel notch moves 24 px; scrolling up gives a positive amount, which lowers the
            // offset and brings the upper buttons back into view.
            controlsOffset = Math.clamp(
                controlsOffset - (int) (verticalAmount * 24),
                0,
                maxScroll
            );

            rebuildWidgets();
            return true;
        }

        ScoreboardConfig config = ScoreboardConfig.get();

        // Outside the column, each notch changes the scale by 0.05, and the change is saved at
        // once, unlike dragging.
        config.scale += (float) verticalAmount * 0.05F;
        config.save();

        return true;
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    /**
     * Returning false keeps the game running behind the editor.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { ScoreboardConfig.get().save(); super.onClose(); }
}
