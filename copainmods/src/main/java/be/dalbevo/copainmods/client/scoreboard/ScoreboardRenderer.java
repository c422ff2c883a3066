/*
 * Draws the scoreboard panel in the layout's scaled coordinate space: a header, one framed row for
 * each visible and allowed entry in ScoreboardClientData.order, and a footer. Row texts are kept
 * in a static cache that is rebuilt only when the view object or the online-player count changes.
 * That same comparison records timestamps used to flash the money and level rows briefly after
 * they change. The level text and progress bar are derived from job XP through the JobProgression
 * thresholds.
 */
package be.dalbevo.copainmods.client.scoreboard;

import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.JobProgression;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;

public final class ScoreboardRenderer {
    private static final NumberFormat MONEY = NumberFormat.getIntegerInstance(Locale.FRANCE);
    /**
     * These arrays are indexed by row number 0 to 5, in the same order as the values array; row 0
     * has no label and shows the player's face instead of an icon.
     */
    private static final String[] LABELS = {"", "Rôle", "Argent", "Métier", "Niveau", "En ligne"};
    private static final String[] ICONS = {"gem", "role", "money", "job", "level", "online"};
    private static final int[] COLORS = {0xFFF4CF70, 0xFFE7C4F1, 0xFFFFD65A, 0xFFFFB950, 0xFF74E782, 0xFF8EF39D};
    /**
     * cached and online hold what the values array was built from; online starts at -1, which
     * never equals a real player count.
     */
    private static CommerceNetwork.View cached; private static int online = -1; private static String[] values;
    private static long moneyChanged, levelChanged;
    // Progression dans le niveau, avec les paliers de la page Métiers (JobProgression).
    private static long into(long xp) { return xp - JobProgression.threshold(JobProgression.level(xp)); }
    /**
     * XP width of the current level, at least 1 so the bar division never divides by zero; in the
     * same case 500 − 300 = 200, shown as "3 (50/200)".
     */
    private static long span(long xp) { int level = JobProgression.level(xp); return Math.max(1, JobProgression.threshold(level + 1) - JobProgression.threshold(level)); }

    public static void render(GuiGraphics graphics, CommerceNetwork.View view, boolean editing) {
        var minecraft = Minecraft.getInstance();
        var config = ScoreboardConfig.get();

        if (view == null || minecraft.player == null) return;
        // Outside the editor the panel is hidden when either the view or the local config turns
        // the HUD off.
        if (!editing && (!view.hud() || !config.enabled)) return;

        var layout = ScoreboardLayout.calculate(
            graphics.guiWidth(),
            graphics.guiHeight(),
            config
        );

        // Translating then scaling lets everything below be drawn in 160-unit panel coordinates;
        // the finally block pops the pose even if drawing throws.
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(layout.x(), layout.y(), 0);
            graphics.pose().scale(layout.scale(), layout.scale(), 1);
            // The header texture is 320×144 and is drawn at half size.
            ScoreboardTextures.image(graphics, "header", 0, 0, 160, 72, 320, 144);

            int count = minecraft.getConnection() == null
                ? 0
                : minecraft.getConnection().getOnlinePlayers().size();

            // Views are compared by reference, so a new view object with the same content still
            // rebuilds the texts.
            if (
                cached != view
                    || online != count
            ) {
                // Timestamps are set only when a previous view exists, so the first view never
                // flashes; the level timestamp is set only when the level goes up.
                if (cached != null && cached.balance() != view.balance()) moneyChanged = System.currentTimeMillis();
                if (cached != null && JobProgression.level(cached.xp()) < JobProgression.level(view.xp())) levelChanged = System.currentTimeMillis();

                cached = view; online = count;

                values = new String[] {
                    view.name(),
                    view.role(),
                    view.available() ? MONEY.format(view.balance()) : "Indisponible",
                    view.job(),
                    JobProgression.level(view.xp()) + " (" + into(view.xp()) + "/" + span(view.xp()) + ")",
                    String.valueOf(count)
                };
            }

            int y = ScoreboardLayout.HEADER_HEIGHT;
            for (int index : ScoreboardClientData.order) {
                // Hidden or disallowed rows are skipped without advancing y, so the remaining rows
                // close up, matching the height counted in ScoreboardLayout.
                if (!config.rows[index] || !ScoreboardClientData.allowed(index)) continue;
                ScoreboardTextures.panel(graphics, 4, y, 152, ScoreboardLayout.ROW_HEIGHT);
                if (index == 0) PlayerFaceRenderer.draw(graphics, minecraft.player.getSkin(), 15, y + 10, 16);
                else ScoreboardTextures.image(graphics, ICONS[index], 14, y + 9, 18, 18, 32, 32);

                if (!LABELS[index].isEmpty()) graphics.drawString(minecraft.font, LABELS[index], 38, y + 7, 0xFFC5BBA8, false);

                // Values are flattened to one line and cut to 104 px, the space from x 38 to the
                // row's right padding.
                String value = minecraft.font.plainSubstrByWidth(values[index].replace('\n', ' '), 104);
                graphics.drawString(
                    minecraft.font,
                    value,
                    38,
                    y + (index == 0 ? 14 : 18),
                    index == 1
                        ? ScoreboardClientData.color(minecraft.player.getUUID())
                        : COLORS[index],
                    true
                );

                // The level row gets a 104 px track; 104L makes the product a long before the
                // division, and with 50/200 the fill is 26 px wide.
                if (index == 4) {
                    graphics.fill(
                        38,
                        y + 28,
                        142,
                        y + 29,
                        0xFF292E25
                    );

                    graphics.fill(
                        38,
                        y + 28,
                        38 + (int) Math.min(104, 104L * into(view.xp()) / span(view.xp())),
                        y + 29,
                        0xFF75D776
                    );
                }

                // When animations are on, a 1 px line flashes at the top of the money row for 650
                // ms after a balance change, or of the level row for 1 s after a level-up.
                if (
                    config.animations &&
                        ((index == 2 && System.currentTimeMillis() - moneyChanged < 650) ||
                            (index == 4 && System.currentTimeMillis() - levelChanged < 1000))
                ) {
                    graphics.fill(
                        38,
                        y + 6,
                        142,
                        y + 7,
                        index == 2
                            ? 0xFFFFD65A
                            : 0xFF74E782
                    );
                }

                y += ScoreboardLayout.ROW_HEIGHT;
            }
            ScoreboardTextures.image(graphics, "footer", 0, y, 160, ScoreboardLayout.FOOTER_HEIGHT, 320, 80);
            // The hint is centred on x 80, the middle of the 160-unit panel.
            String hint = "/menu • /hud"; graphics.drawString(minecraft.font, hint, 80 - minecraft.font.width(hint)/2, y+9, 0xFFE7DAC1, true);
        } finally {
            graphics.pose().popPose();
        }
    }

}
