// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only what CopainMods uses.
// Draws into a headless BufferedImage: fills, AWT text on the Font metric, textures read from assets/<ns>/<path>.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Draws straight into the given image with Java 2D, each call applying the current pose; no depth
 * is kept, so a later call always covers an earlier one.
 */
public class GuiGraphics {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private static final Map<String, Optional<BufferedImage>> TEXTURES = new ConcurrentHashMap<>();
    private static final int MISSING = 0xFFF800F8;
    private final BufferedImage image;
    private final Graphics2D g2;
    private final PoseStack pose = new PoseStack();
    private final Deque<Shape> scissors = new ArrayDeque<>();

    public GuiGraphics(BufferedImage image) {
        this.image = image;
        this.g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2.setFont(AWT_FONT);
    }

    public int guiWidth() { return image.getWidth(); }
    public int guiHeight() { return image.getHeight(); }
    public PoseStack pose() { return pose; }

    private Graphics2D g() {
        g2.setTransform(pose.last());
        return g2;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g().setColor(new Color(color, true));
        g2.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        g().setPaint(new GradientPaint(0, y1, new Color(colorFrom, true), 0, y2, new Color(colorTo, true)));
        g2.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Area area = new Area(pose.last().createTransformedShape(new Rectangle(x1, y1, x2 - x1, y2 - y1)));
        if (!scissors.isEmpty()) area.intersect(new Area(scissors.peek()));
        scissors.push(area);
        applyScissor();
    }

    public void disableScissor() {
        // An empty stack is ignored here and clears the clip; Minecraft throws on a scissor
        // underflow.
        scissors.poll();
        applyScissor();
    }

    private void applyScissor() {
        g2.setTransform(new AffineTransform());
        g2.setClip(scissors.peek());
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (dropShadow) text(text, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2);
        text(text, x, y, color);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    /**
     * Styles in the sequence are dropped, and every character takes the one given colour, unlike
     * Minecraft, which draws each style's colour and effects.
     */
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plain(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getVisualOrderText(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    private void text(String text, int x, int y, int color) {
        g().setColor(new Color(color, true));
        for (int i = 0, n = 0; i < text.length(); n++) {
            int cp = text.codePointAt(i);
            // Glyphs sit on Font's fixed 6 px grid rather than at AWT's own advances.
            g2.drawString(new String(Character.toChars(cp)), x + n * Font.ADVANCE, y + 8);
            i += Character.charCount(cp);
        }
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        Optional<BufferedImage> source = TEXTURES.computeIfAbsent(texture.getNamespace() + "/" + texture.getPath(),
                key -> load("assets/" + key));
        // An absent or unreadable texture is cached as empty and filled flat, where Minecraft
        // shows its missing-texture pattern.
        if (source.isEmpty()) {
            fill(x, y, x + width, y + height, MISSING);
            return;
        }
        BufferedImage img = source.get();
        double sx = (double) img.getWidth() / textureWidth, sy = (double) img.getHeight() / textureHeight;
        g().drawImage(img, x, y, x + width, y + height, (int) Math.round(u * sx), (int) Math.round(v * sy),
                (int) Math.round((u + uWidth) * sx), (int) Math.round((v + vHeight) * sy), null);
    }

    private static Optional<BufferedImage> load(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = GuiGraphics.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            return in == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(in));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    // Items are drawn as a flat framed square.
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF3C3C3C);
        fill(x + 2, y + 2, x + 14, y + 14, 0xFF9A9A9A);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderTooltip(font, List.of(text.getVisualOrderText()), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        renderTooltip(font, lines.stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int w = lines.stream().mapToInt(font::width).max().orElse(0);
        int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int x = mouseX + 12, y = mouseY - 12;
        if (x + w + 4 > guiWidth()) x = Math.max(4, mouseX - 16 - w);
        y = Math.max(4, Math.min(y, guiHeight() - h - 4));
        fill(x - 3, y - 4, x + w + 3, y + h + 4, 0xF0100010);
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0x505000FF);
        fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), x, y + i * 10 + (i > 0 ? 2 : 0), 0xFFFFFFFF, true);
    }
}
