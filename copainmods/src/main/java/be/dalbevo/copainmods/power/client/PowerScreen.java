/*
 * Client screen for a power block's menu. It reads synced values from PowerMenu (numbers, amounts,
 * rates, periods, counters) and draws them on a custom industrial panel with four data rows, a
 * capacity or load bar and a status light. init lays out every button once. render then sets each
 * button's visibility and activity every frame from the current menu values, because one row of
 * buttons is shared between the distribution and consumer layouts. Buttons send numbered clicks to
 * the server through the game mode, and figures are shown in kWh and kW using the menu's
 * FE-per-kWh factor.
 */
package be.dalbevo.copainmods.power.client;

import be.dalbevo.copainmods.client.ui.IndustrialPanel;
import be.dalbevo.copainmods.power.PowerKind;
import be.dalbevo.copainmods.power.PowerMenu;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class PowerScreen extends AbstractContainerScreen<PowerMenu> {
    /**
     * French number format with 1 to 3 decimals, so 1.5 prints as "1,5".
     */
    private static final NumberFormat NUM = NumberFormat.getNumberInstance(Locale.FRANCE);
    static { NUM.setMinimumFractionDigits(1); NUM.setMaximumFractionDigits(3); }
    /**
     * Converts FE to kWh by dividing by the menu's factor; e.g. 7,200 FE with a factor of 3,600
     * gives "2,0 kWh".
     */
    private String energy(long fe) { return NUM.format((double) fe / menu.fePerKwh()) + " kWh"; }
    /**
     * Converts an FE-per-tick rate to kW: multiplying by 20 ticks per second and 3,600 seconds per
     * hour gives FE per hour, which is then divided by FE per kWh; e.g. 10 FE/t with a factor of
     * 72,000 gives "10,0 kW".
     */
    private String power(int rate) { return NUM.format(rate * 72_000d / menu.fePerKwh()) + " kW"; }

    public PowerScreen(PowerMenu menu, Inventory inv, Component title) { super(menu, inv, title); }
    /**
     * Row geometry is set in init and shared by renderBg (separators) and renderLabels (text),
     * which keeps the two aligned.
     */
    private int rowTop;
    private int rowHeight;
    /**
     * Buttons are kept in fields so render can update their visibility and activity after menu
     * data changes.
     */
    private PanelButton clientButton;
    private PanelButton privateButton;
    private PanelButton toggleButton;
    private PanelButton contractButton;
    private PanelButton lineButton;
    private PanelButton[] distributionButtons;

    /**
     * True for smart meters and for terminals whose number(62) is 0. It decides the client,
     * private and supplier buttons and the client footer line.
     */
    private boolean consumer() {
        return menu.kind().role == PowerKind.Role.SMART_METER
                || menu.kind().role == PowerKind.Role.TERMINAL && menu.number(62) == 0;
    }

    /**
     * Sends the button id to the server as a container button click; nothing is sent when there is
     * no game mode.
     */
    private void send(int button) { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button); }

    @Override protected void init() {
        // Size must be set before super.init, which centres the panel from imageWidth and
        // imageHeight; on small windows the panel shrinks to leave 6 px on each side.
        imageWidth = Math.min(360, width - 12);
        imageHeight = Math.min(300, height - 12);
        super.init();
        rowTop = 112;
        // Splits the space below the bar into four rows of at least 14 px; e.g. imageHeight 300
        // gives (300 - 196) / 4 = 26.
        rowHeight = Math.max(14, (imageHeight - 196) / 4);
        int y = topPos + imageHeight - 32;
        // Marche / arrêt takes three fifths of the bottom row and Fermer takes the rest after an 8
        // px gap, ending 12 px from the right; at width 360 that is 196 and 132 px.
        PanelButton toggle = addRenderableWidget(new PanelButton(leftPos + 12, y,
                (imageWidth - 32) * 3 / 5, 22, Component.literal("Marche / arrêt"), b -> send(0), true));
        toggleButton = toggle;
        toggle.active = menu.number(33) == 1;
        addRenderableWidget(new PanelButton(toggle.getX() + toggle.getWidth() + 8, y,
                imageWidth - 24 - toggle.getWidth() - 8, 22, Component.literal("Fermer"), b -> onClose(), false));
        lineButton = addRenderableWidget(new PanelButton(leftPos + imageWidth - 100, topPos + 70, 88, 18,
                Component.literal("Raccordement"), b -> send(5), true));
        // Two button sets share the row above: the distribution pair here and the client, supplier
        // and private buttons below. render shows only one set, because their visibility
        // conditions exclude each other.
        int distY = y - 27;
        int distW = (imageWidth - 32) / 2;
        distributionButtons = new PanelButton[] {
                addRenderableWidget(new PanelButton(leftPos + 12, distY, distW, 20, Component.literal("Réglages"),
                        b -> send(8), true)),
                addRenderableWidget(new PanelButton(leftPos + 20 + distW, distY, distW, 20,
                        Component.literal("Compteurs reliés"), b -> send(7), true))
        };
        // Client suivant takes two fifths of the row, and Fournisseur and Usage privé split the
        // rest; e.g. 128, 96 and 96 px at width 360, with 8 px gaps.
        PanelButton assign = addRenderableWidget(new PanelButton(leftPos + 12, distY, (imageWidth - 40) * 2 / 5,
                20, Component.literal("Client suivant"), b -> send(1), true));
        assign.active = menu.number(33) == 1;
        clientButton = assign;
        assign.setTooltip(Tooltip.create(Component.literal("Attribuer le prochain joueur connecté. Consultation uniquement, sans facturation.")));
        int half = (imageWidth - 40 - assign.getWidth()) / 2;
        contractButton = addRenderableWidget(new PanelButton(leftPos + 20 + assign.getWidth(), distY, half, 20,
                Component.literal("Fournisseur"), b -> send(4), true));
        PanelButton clear = addRenderableWidget(new PanelButton(contractButton.getX() + half + 8, distY, half, 20,
                Component.literal("Usage privé"), b -> send(2), false));
        privateButton = clear;
        clear.active = menu.number(33) == 1;
        clear.setTooltip(Tooltip.create(Component.literal("Retirer le bénéficiaire. Utiliser Marche / arrêt pour couper la sortie.")));
    }

    private static void panel(GuiGraphics g, int x, int y, int width, int height, int border, int fill) {
        IndustrialPanel.draw(g, x, y, width, height, border, fill);
    }

    /**
     * Draws only the panel, without calling the default screen background.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderBg(g, partial, mouseX, mouseY);
    }

    @Override protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        int width = imageWidth;
        int height = imageHeight;
        panel(g, left, top, width, height, 0xFF315A70, 0xFF0A1B26); g.fillGradient(left + 6, top + 6, left + width - 6, top + height - 6, 0xFF132D3A, 0xFF081821);
        panel(g, left + 4, top + 4, width - 8, 34, 0xFF244252, 0xFF102633); panel(g, left + 12, top + 45, width - 24, 23, 0xFF385F75, 0xFF172F3F); g.fill(left + 12, top + 39, left + width - 12, top + 40, 0xFF030B11);
        panel(g, left + 10, top + 7, 27, 27, 0xFF34677C, 0xFF05151F); g.fill(left + 25, top + 12, left + 29, top + 17, 0xFF70FFFF); g.fill(left + 21, top + 16, left + 28, top + 22, 0xFF16E5EE); g.fill(left + 17, top + 20, left + 29, top + 23, 0xFF16E5EE); g.fill(left + 21, top + 23, left + 25, top + 29, 0xFF16E5EE);
        // Status light colour comes from number(46): 2 is green, 1 is amber and anything else is
        // red, matching the circuit text in renderLabels.
        int c = menu.number(46) == 2 ? 0xFF3CEC73 : menu.number(46) == 1 ? 0xFFF0B65D : 0xFFEF6868;
        g.fill(left + 17, top + 76, left + 25, top + 84, 0xFF124333); g.fill(left + 19, top + 77, left + 24, top + 82, c);
        int barY = top + 100; panel(g, left + 14, barY, width - 28, 11, 0xFF32778B, 0xFF020D17);
        long cap = menu.amount(1);
        // With storage, the bar shows stored energy over capacity. Without it, the bar shows the
        // current transport rate over the nominal limit rate(2), with the divisor held at 1 or
        // more.
        double ratio = cap > 0 ? (double) menu.amount(0) / cap : (double) menu.transportRate() / Math.max(1, menu.rate(2));
        // Fill width is clamped inside the 38 px of frame and margin; e.g. width 360 and ratio 0.5
        // give 161 px, striped every 6 px.
        int fill = (int) ((width - 38) * Math.clamp(ratio, 0, 1)); g.fill(left + 19, barY + 4, left + 19 + fill, barY + 8, 0xFF04CBD8); g.fill(left + 19, barY + 3, left + 19 + fill, barY + 5, 0xFF70FFFF); for (int x = 0; x < fill; x += 6) g.fill(left + 19 + x, barY + 5, left + 19 + Math.min(x + 3, fill), barY + 8, 0xFF10DFE4);
        // Icon frames are drawn only when rows are at least 20 px tall, since a smaller row cannot
        // hold the 18 px frame.
        for (int row = 0; row < 4; row++) { int y = top + rowTop + row * rowHeight; g.fill(left + 15, y + rowHeight - 1, left + width - 15, y + rowHeight, 0xFF284D61); if (rowHeight >= 20) panel(g, left + 16, y + 2, 16, 18, 0xFF28566C, 0xFF06141E); }
        for (int x : new int[]{left + 7, left + width - 9}) { g.fill(x, top + 48, x + 2, top + 62, 0xFF00D6E1); g.fill(x, top + height - 57, x + 2, top + height - 43, 0xFF00D6E1); }
    }

    private void value(GuiGraphics g, String label, String value, int row, int color) {
        // Coordinates are relative to the panel because renderLabels draws in its translated
        // space; text is centred vertically in the row, at least 3 px from its top.
        int y = rowTop + row * rowHeight + Math.max(3, (rowHeight - 8) / 2);
        // The value is cut to a third of the panel width (at least 42 px) and right-aligned 18 px
        // from the edge. The label then gets the space from x 39 up to 4 px before the value.
        String shown = font.plainSubstrByWidth(value, Math.max(42, imageWidth / 3));
        int valueX = imageWidth - 18 - font.width(shown);
        g.drawString(font, font.plainSubstrByWidth(label, Math.max(0, valueX - 43)), 39, y, 0xd5e2e9, false);
        g.drawString(font, shown, valueX, y, color, false); icon(g, 18, y - 2, row);
    }

    private static void icon(GuiGraphics g, int x, int y, int row) {
        // Each icon is a 12-column mask; every '#' becomes a one-pixel fill at (x + column, y +
        // line).
        String[] shape = switch (row) {
            case 0 -> new String[] {"....####....","....####....","....####....","....####....","############",".##########.","..########..","...######...","....####....",".....##....."};
            case 1 -> new String[] {".....##.....","....####....","...######...","..########..",".##########.","############","....####....","....####....","....####....","....####...."};
            case 2 -> new String[] {"....####....",".#..####..#.",".##########.","..########..","####....####","####....####","..########..",".##########.",".#..####..#.","....####...."};
            default -> new String[] {"########....","########....","###########.","########..##","########..##","############","############","..##....##..",".####..####.","..##....##.."};
        };
        int fill = switch (row) { case 0 -> 0xFF45ED75; case 1 -> 0xFF32D7F1; case 2 -> 0xFFA8BECE; default -> 0xFFffcc32; };
        for (int dy = 0; dy < shape.length; dy++) for (int dx = 0; dx < shape[dy].length(); dx++) if (shape[dy].charAt(dx) == '#') g.fill(x + dx, y + dy, x + dx + 1, y + dy + 1, fill);
    }

    private String clientName() {
        UUID id = menu.client();
        // No client UUID means private use. A client missing from the connection's player list
        // shows the first 8 characters of the UUID, marked as offline.
        if (id == null) return "Usage privé";
        PlayerInfo info = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(id);
        return info == null ? id.toString().substring(0, 8) + " (hors ligne)" : info.getProfile().getName();
    }

    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // The title is drawn at 1.5 scale inside a pushed pose, so the scale does not carry over
        // to later drawing.
        g.pose().pushPose(); g.pose().translate(44, 12, 0); g.pose().scale(1.5f, 1.5f, 1); g.drawString(font, "COPAIN", 0, 0, 0xf1f6fa, true); g.drawString(font, "POWER", font.width("COPAIN"), 0, 0xe4e9, true); g.pose().popPose();
        int titleW = font.width("COPAINPOWER");
        // The accent line starts 6 px after the scaled title, or 64 px from the right edge if that
        // is further right. It is skipped when it would not reach imageWidth - 18.
        int lineX = Math.max(44 + (int) (titleW * 1.5f) + 6, imageWidth - 64);
        if (lineX < imageWidth - 18) g.fill(lineX, 26, imageWidth - 18, 27, 0xff00dce4);
        g.drawString(font, font.plainSubstrByWidth(title.getString(), imageWidth - 40), 20, 53, 0xeef5f8, true);
        int circuit = menu.number(46);
        String circuitLabel = circuit == 0 ? "Circuit coupé" : circuit == 2 ? "Circuit raccordé" : "Réseau isolé";
        // Meters with a live circuit override the label, since they only pass energy through.
        if (menu.kind().role == PowerKind.Role.METER && circuit != 0) circuitLabel = "Transit · pas de sortie FE";
        g.drawString(font, circuitLabel, 32, 77, circuit == 2 ? 0x56d79a : circuit == 1 ? 0xf0b65d : 0xef6868, false);
        // Only the capacity carries the kWh unit; the stored part is the bare number, e.g. "1,5 /
        // 3,0 kWh". Without capacity the label shows current and nominal power.
        String batteryLabel = menu.amount(1) > 0
                ? NUM.format((double) menu.amount(0) / menu.fePerKwh()) + " / " + energy(menu.amount(1))
                : power(menu.transportRate()) + " / " + power(menu.rate(2));
        g.drawString(font, font.plainSubstrByWidth(batteryLabel, imageWidth - 36), 18, 89, 0xd8f3f6, false);
        switch (menu.kind().role) {
            // Terminals and smart meters with number(62) at 1 show line and distribution figures;
            // otherwise they show consumer figures.
            case TERMINAL, SMART_METER -> { if (menu.number(62) == 1) {
                value(g, "Reçu de la ligne", power(menu.rate(0)), 0, 0x48e9df); value(g, "Distribution locale", power(menu.rate(1)), 1, 0x48d5f6);
                value(g, "Compteurs reliés", Integer.toString(menu.number(63)), 2, 0x8feced); value(g, "Transporté aujourd’hui", energy(menu.period(1)), 3, 0x8feced);
            } else {
                value(g, "Entrée", power(menu.rate(0)), 0, 0x48e9df); value(g, "Sortie", power(menu.rate(1)), 1, 0x48d5f6);
                value(g, "Livré aujourd’hui", energy(menu.period(0)), 2, 0x8feced); value(g, "Consommation mensuelle", energy(menu.period(2)), 3, 0x8feced);
            } }
            case INJECTION -> { value(g, "Production reçue", power(menu.rate(0)), 0, 0x48e9df); value(g, "Injection réseau", power(menu.rate(1)), 1, 0x48d5f6); value(g, "Injection du jour", energy(menu.period(0)), 2, 0x8feced); value(g, "Pertes au départ", energy(menu.counter(1)), 3, 0xf0b65d); }
            case BATTERY -> { value(g, "Puissance de charge", power(menu.rate(0)), 0, 0x48e9df); value(g, "Décharge", power(menu.rate(1)), 1, 0x48d5f6); value(g, "Transporté au total", energy(menu.amount(3)), 2, 0x8feced); value(g, "Pertes au départ", energy(menu.counter(1)), 3, 0xf0b65d); }
            // Every other role shows transport rate, nominal limit, total transported and on/off
            // state, with the first label picked by role.
            default -> { String label = switch (menu.kind().role) { case METER -> "Puissance mesurée"; case BREAKER -> "Puissance traversante"; case TRANSFORMER -> "Puissance transférée"; default -> "Puissance transportée"; };
                value(g, label, power(menu.transportRate()), 0, 0x48e9df); value(g, "Limite nominale", power(menu.rate(2)), 1, 0x48d5f6); value(g, "Transporté au total", energy(menu.amount(3)), 2, 0x8feced); value(g, "Commande", menu.number(1) == 1 ? "Marche" : "Arrêt", 3, 0x8feced); }
        }
        // Footer priority: the client line for consumers on panels at least 260 px tall, then the
        // meter notice, then the distribution note for non-consumers with number(62) at 0.
        int y = imageHeight - 68;
        if (consumer() && imageHeight >= 260) g.drawString(font, font.plainSubstrByWidth("Client : " + clientName(), imageWidth - 30), 15, y, 0xb9d6df, false);
        else if (menu.kind().role == PowerKind.Role.METER) { g.drawString(font, font.plainSubstrByWidth("Transit uniquement · pas de sortie Mekanism", imageWidth - 30), 15, imageHeight - 61, 0xf0b65d, false); g.drawString(font, font.plainSubstrByWidth("Machines : utiliser le Compteur intelligent", imageWidth - 30), 15, imageHeight - 49, 0xb9d6df, false); }
        else if (!consumer() && menu.number(62) == 0) g.drawString(font, font.plainSubstrByWidth("Distribution • données serveur", imageWidth - 30), 15, imageHeight - 47, 0x8eb4c5, false);
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Widget state is recomputed every frame because menu values are synced from the server
        // while the screen is open. On panels under 260 px the footer line is hidden, so the
        // client name moves onto this button.
        if (clientButton != null) clientButton.setMessage(Component.literal(imageHeight < 260 ? "Client : " + clientName() : "Client suivant"));
        if (lineButton != null) lineButton.visible = consumer() || menu.kind().role == PowerKind.Role.TERMINAL
                || menu.kind().role == PowerKind.Role.INJECTION || menu.kind().role == PowerKind.Role.METER;
        if (distributionButtons != null) for (PanelButton button : distributionButtons) {
            // Distribution buttons appear only for terminals with number(62) at 1 and work only
            // while number(33) is 1.
            button.visible = menu.kind().role == PowerKind.Role.TERMINAL && menu.number(62) == 1;
            button.active = menu.number(33) == 1;
        }
        if (toggleButton != null) toggleButton.active = menu.number(33) == 1;
        for (PanelButton button : new PanelButton[] {clientButton, privateButton}) if (button != null) {
            // Client and private buttons are usable only when number(33) is 1 and number(60) is 0;
            // the supplier button stays active whenever it is shown.
            button.visible = consumer(); button.active = consumer() && menu.number(33) == 1 && menu.number(60) == 0;
        }
        if (contractButton != null) { contractButton.visible = consumer(); contractButton.active = consumer(); }
        super.render(g, mouseX, mouseY, partial); renderTooltip(g, mouseX, mouseY);
        // The battery tooltip covers the label and bar area (y 88 to 111). It shows raw FE and the
        // conversion factor, or a note on the nominal limit and averaging.
        if (mouseX >= leftPos + 14 && mouseX < leftPos + imageWidth - 14 && mouseY >= topPos + 88 && mouseY < topPos + 112)
            g.renderTooltip(font, Component.literal(menu.amount(1) > 0
                    ? menu.amount(0) + " / " + menu.amount(1) + " FE · 1 kWh = " + menu.fePerKwh() + " FE"
                    : "Limite nominale ; mesure moyenne sur 20 ticks"), mouseX, mouseY);
    }

    /**
     * Custom-drawn button. cyan picks the teal palette, and any inactive button uses the grey one
     * regardless.
     */
    private static final class PanelButton extends Button {
        private final boolean cyan;
        PanelButton(int x, int y, int width, int height, Component message, OnPress press, boolean cyan) {
            super(x, y, width, height, message, press, DEFAULT_NARRATION);
            this.cyan = cyan;
        }
        @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            boolean hover = isHoveredOrFocused();
            int border = !active ? 0xff34434d : cyan ? (hover ? 0xff82ffff : 0xff00d9cf) : (hover ? 0xffe1f3fc : 0xff8197a8);
            panel(g, getX(), getY(), getWidth(), getHeight(), border, !active ? 0xff18232d : cyan ? (hover ? 0xff12614f : 0xff0c443b) : (hover ? 0xff3e4f60 : 0xff2c3746));
            Font font = Minecraft.getInstance().font;
            String label = font.plainSubstrByWidth(getMessage().getString(), getWidth() - 12);
            // The icon is chosen by exact label text, so changing either label string drops its
            // icon.
            boolean power = getMessage().getString().equals("Marche / arrêt");
            boolean cancel = getMessage().getString().equals("Fermer");
            int labelWidth = font.width(label);
            // The label and a 19 px icon are centred together. If the button is not wider than
            // label + 27 px, the icon is dropped and the label is centred alone; e.g. a 60 px
            // label in a 132 px button puts the icon at +26 and the text at +45.
            int x = getX() + (getWidth() - labelWidth - (power || cancel ? 19 : 0)) / 2;
            if (power || cancel) {
                if (getWidth() <= labelWidth + 27) {
                    x = getX() + (getWidth() - labelWidth) / 2;
                } else {
                    int iconX = x;
                    int iconY = getY() + (getHeight() - 12) / 2;
                    int iconColor = active ? power ? 0xff39f6b8 : 0xffe5edf3 : 0xff70838f;
                    if (power) { g.fill(iconX+5,iconY,iconX+7,iconY+7,iconColor); g.fill(iconX+1,iconY+3,iconX+3,iconY+9,iconColor); g.fill(iconX+9,iconY+3,iconX+11,iconY+9,iconColor); g.fill(iconX+3,iconY+9,iconX+9,iconY+11,iconColor); }
                    else for (int px=0;px<10;px++) { g.fill(iconX+px,iconY+px,iconX+px+2,iconY+px+2,iconColor); g.fill(iconX+9-px,iconY+px,iconX+11-px,iconY+px+2,iconColor); }
                    x += 19;
                }
            }
            g.drawString(font, label, x, getY() + (getHeight() - 8) / 2, active ? 0xeff9ff : 0x70838f, true);
        }
    }
}
