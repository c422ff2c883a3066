// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: only what CopainMods uses (real text editing).
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int displayPos;
    private Component hint;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (text, offset) -> Component.literal(text).getVisualOrderText();

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) { this.hint = hint; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }
    public String getValue() { return value; }
    public int getCursorPosition() { return cursorPos; }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            setCursorPosition(cursorPos);
            onValueChange(value);
        }
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        setCursorPosition(value.length());
        onValueChange(value);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.clamp(pos, 0, value.length());
        // Scrolls by assuming six pixels per character, where Minecraft's EditBox measures with
        // the font; a box 108 wide has inner width 100, so the cursor may sit at most 100 / 6 = 16
        // characters past displayPos.
        int inner = innerWidth() / 6;
        if (cursorPos < displayPos) displayPos = cursorPos;
        else if (cursorPos - displayPos > inner) displayPos = cursorPos - inner;
    }

    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        String inserted = clean.toString();
        int room = maxLength - value.length();
        if (inserted.length() > room) inserted = inserted.substring(0, room);
        String next = value.substring(0, cursorPos) + inserted + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(cursorPos + inserted.length());
        onValueChange(value);
    }

    public void deleteChars(int count) {
        int from = Math.clamp(Math.min(cursorPos, cursorPos + count), 0, value.length());
        int to = Math.clamp(Math.max(cursorPos, cursorPos + count), 0, value.length());
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(from);
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    private static boolean allowed(char c) { return c != '§' && c >= ' ' && c != 127; }

    /**
     * There is no editable flag, so input goes through whenever the box is visible and focused;
     * Minecraft's EditBox also requires isEditable().
     */
    private boolean canConsumeInput() { return visible && isFocused(); }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !allowed(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Handles only these keys, with no selection, Shift, Ctrl+A, C or X, or word jumps, all of
        // which Minecraft's EditBox supports.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> setCursorPosition(cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> setCursorPosition(cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> setCursorPosition(0);
            case GLFW.GLFW_KEY_END -> setCursorPosition(value.length());
            case GLFW.GLFW_KEY_V -> {
                if ((modifiers & GLFW.GLFW_MOD_CONTROL) == 0) return false;
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) mouseX - getX() - 4;
        setCursorPosition(displayPos + font.plainSubstrByWidth(value.substring(displayPos), Math.max(0, offset)).length());
    }

    private int innerWidth() { return width - 8; }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        int textX = getX() + 4, textY = getY() + (height - 8) / 2;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        if (!shown.isEmpty()) graphics.drawString(font, formatter.apply(shown, displayPos), textX, textY, 0xFFE0E0E0, true);
        else if (hint != null && !isFocused()) graphics.drawString(font, font.plainSubstrByWidth(hint.getString(), innerWidth()), textX, textY, 0xFF707070, false);
        if (isFocused()) {
            int cursorX = textX + font.width(value.substring(displayPos, cursorPos));
            // The cursor is drawn on every frame while focused, where Minecraft's blinks.
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.literal(getMessage().getString() + ": " + value));
    }
}
