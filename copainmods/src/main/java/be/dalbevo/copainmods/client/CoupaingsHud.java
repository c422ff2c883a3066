package be.dalbevo.copainmods.client;

import be.dalbevo.copainmods.client.scoreboard.ScoreboardRenderer;
import be.dalbevo.copainmods.commerce.CommerceNetwork;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Affiche l'état Coupaings envoyé par le serveur ; sans état récent, rien n'est dessiné. */
public final class CoupaingsHud {
  public static CommerceNetwork.View current;
  /**
   * Epoch milliseconds of the last update, compared with System.currentTimeMillis() for the 20 s
   * staleness cutoff.
   */
  public static long received;

  public static void render(GuiGraphics g, DeltaTracker delta) {
    Minecraft mc = Minecraft.getInstance();
    // Read once into a local so the checks and the render use the same view even if current is
    // replaced meanwhile.
    CommerceNetwork.View v = current;
    // Masqué pendant un écran, la tablist, l'interface cachée ou si l'état date de plus de 20 s.
    if (v == null || !v.hud() || mc.player == null || mc.screen != null
        || mc.options.keyPlayerList.isDown() || mc.options.hideGui
        || System.currentTimeMillis() - received > 20_000) return;
    ScoreboardRenderer.render(g, v, false);
  }
}
