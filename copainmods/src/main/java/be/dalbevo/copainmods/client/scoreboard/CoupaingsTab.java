/*
 * Draws a paged, multi-column player list in place of the vanilla tablist, laid out from
 * ScoreboardConfig and ordered by the priorities in ScoreboardClientData. render() builds an
 * unscaled layout of 238-pixel columns and 20-pixel rows under a fixed header, then scales and
 * centres it on screen. scroll() only moves the static page index, which render() clamps to the
 * pages that exist.
 */
package be.dalbevo.copainmods.client.scoreboard;

import be.dalbevo.copainmods.commerce.CommerceNetwork;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;

public final class CoupaingsTab {
  private static int page;
  private static long refreshed;
  private static List<PlayerInfo> cached = List.of();

  /**
   * Wheel down (negative delta) moves to the next page and wheel up to the previous one, never
   * below 0; the upper bound is applied in render().
   */
  public static void scroll(double delta) { page = Math.max(0, page + (delta < 0 ? 1 : -1)); }
  private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm · dd/MM/yyyy")
      .withZone(ZoneId.of("Europe/Paris"));

  /** Remplacement intégral du TAB vanilla, centré à l'écran. */
  public static void render(GuiGraphics g) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.getConnection() == null) return;
    ScoreboardConfig config = ScoreboardConfig.get();
    // The sorted list is rebuilt at most every 500 ms unless the online count changes. It is
    // sorted by highest priority first, then by name without regard to case.
    if (System.currentTimeMillis() - refreshed > 500
        || cached.size() != mc.getConnection().getOnlinePlayers().size()) {
      refreshed = System.currentTimeMillis();
    cached = mc.getConnection().getOnlinePlayers().stream().sorted(
            Comparator.<PlayerInfo>comparingInt(p -> ScoreboardClientData.priority(p.getProfile().getId()))
                .reversed()
                .thenComparing(p -> p.getProfile().getName(), String.CASE_INSENSITIVE_ORDER)).toList();
    }
    List<PlayerInfo> players = cached;
    // With 40 players, 16 rows and 3 columns, columns = min(3, 55/16 = 3) = 3, rows = min(16, 42/3
    // = 14) = 14 and pages = 81/42 = 1. With 5 players the result is 1 column of 5 rows.
    int columns = Math.min(config.tabColumns,
        Math.max(1, (players.size() + config.tabRows - 1) / config.tabRows));
    int rows = Math.max(1, Math.min(config.tabRows, (players.size() + columns - 1) / columns));
    int pages = Math.max(1, (players.size() + rows * columns - 1) / (rows * columns));
    // Pulls the page back when players leave and fewer pages remain.
    page = Math.min(page, pages - 1);
    int start = page * rows * columns;
    // Three columns and 14 rows give a 754 × 446 layout before scaling.
    int w = columns * 238 + 40;
    int h = 130 + rows * 20 + 36;
    // Réduit l'échelle des tableaux trop grands pour l'écran.
    float compact = Math.min(1F, Math.min(g.guiWidth() * 0.66F / w, g.guiHeight() * 0.52F / h));
    // compact shrinks layouts wider than 66% of the screen or taller than 52% of it. The final
    // scale applies the user's tabScale but never exceeds the size that leaves 16 pixels of width
    // and 20 of height free.
    float scale = Math.min(config.tabScale * compact, Math.min(
        (g.guiWidth() - 16F) / w, (g.guiHeight() - 20F) / h));
    int x = (int) ((g.guiWidth() - w * scale) / 2);
    g.pose().pushPose();
    // try/finally pops the pose even if drawing throws, keeping the pose stack balanced.
    try {
    g.pose().translate(x, Math.max(8F, (g.guiHeight() - h * scale) / 2), 0);
    g.pose().scale(scale, scale, 1);
    ScoreboardTextures.panel(g, 0, 64, w, h - 64);
    // En-tête du tableau.
    ScoreboardTextures.image(g, "header", w / 2 - 76, 0, 152, 68, 320, 144);
    g.drawString(mc.font, "SERVEUR SURVIE", 22, 78, 0xFFFFD470, true);
    g.drawString(mc.font, "1.21.1 · ATM10", 22, 91, 0xFFD2C6B0, false);
    String count = players.size() + " en ligne";
    g.drawString(mc.font, count, w - mc.font.width(count) - 22, 78, 0xFF83E78A, false);
    String time = CLOCK.format(Instant.now());
    if (config.tabClock) g.drawString(mc.font, time, 22, 104, 0xFFD2C6B0, false);
    for (int col = 0; col < columns; col++) {
      int left = 20 + col * 238;
      g.drawString(mc.font, "Joueur", left + 22, 118, 0xFFC5BBA8, false);
      if (config.tabRoles) g.drawString(mc.font, "Rôle", left + 111, 118, 0xFFC5BBA8, false);
      if (config.tabPings) g.drawString(mc.font, "ms", left + 218, 118, 0xFFC5BBA8, false);
    }
    // Slots fill column by column: with 14 rows, slot i = 15 lands in column 1, row 1.
    for (int i = 0; i < Math.min(players.size() - start, rows * columns); i++) {
      PlayerInfo p = players.get(start + i);
      int col = i / rows, row = i % rows;
      int left = 20 + col * 238, top = 130 + row * 20;
      g.fill(left, top, left + 234, top + 19, row % 2 == 0 ? 0xD51A191B : 0xD5111114);
      if (config.tabHeads)
        PlayerFaceRenderer.draw(g, p.getSkin(), left + 4, top + 2, 14);
      g.drawString(mc.font, mc.font.plainSubstrByWidth(p.getProfile().getName(), 86), left + 22,
          top + 5, 0xFFFFE0A0, false);
      // Players without a roster entry show a dash as their role and, through color(), the default
      // role colour.
      CommerceNetwork.Entry data = ScoreboardClientData.roster.get(p.getProfile().getId());
      String role = data == null ? "—" : data.detail();
      if (config.tabRoles)
        g.drawString(mc.font, mc.font.plainSubstrByWidth(role, 80), left + 111, top + 5,
            ScoreboardClientData.color(p.getProfile().getId()), false);
      int ping = p.getLatency();
      // A negative latency is shown as a grey dash. Otherwise the colour steps through the three
      // thresholds, which normalize() keeps in ascending order.
      int color = ping < 0 ? 0xFF999999
          : ping < config.pingGood ? 0xFF76E783 : ping < config.pingMedium ? 0xFFFFD469
          : ping < config.pingPoor ? 0xFFFFA45C : 0xFFFF786D;
      String latency = ping < 0 ? "—" : Integer.toString(ping);
      if (config.tabPings) g.drawString(mc.font, latency, left + 230 - mc.font.width(latency), top + 5, color, false);
    }
    int footer = 130 + rows * 20 + 10;
    // The page hint takes the footer's place only when there is more than one page; either text is
    // cut to the panel width minus its margins.
    String footerText = pages > 1 ? "Page " + (page + 1) + "/" + pages + " · TAB + molette"
        : "monserveur.example · discord.monserveur.example";
    footerText = mc.font.plainSubstrByWidth(footerText, w - 44);
    if (config.tabFooter) g.drawString(mc.font, footerText, (w - mc.font.width(footerText)) / 2, footer, 0xFFD5BF8C, false);
    } finally { g.pose().popPose(); }
  }
}
