/*
 * Client preferences for the HUD overlay and the custom tablist, loaded once from
 * copainmods-hud.json in the config directory and cached in a static instance. get() loads and
 * normalizes them on first use. save() normalizes them again and writes them through a temporary
 * file.
 */
package be.dalbevo.copainmods.client.scoreboard;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CommercePersistence;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;

/** Préférences client de la surcouche. */
public final class ScoreboardConfig {
  public float scale = 1F;
  public int offsetX = 8;
  public int offsetY = 40;
  public boolean enabled = true;
  public boolean animations = true;
  /**
   * Holds six row visibility flags; normalize() resets them when the file gives null or any other
   * length.
   */
  public boolean[] rows = { true, true, true, true, true, true };
  public boolean tabEnabled = true, tabRoles = true, tabPings = true, tabHeads = true,
      tabClock = true, tabFooter = true;
  public float tabScale = 1F;
  public int tabColumns = 3, tabRows = 16, pingGood = 50, pingMedium = 100, pingPoor = 200;
  private static ScoreboardConfig instance;
  private static Path file() { return FMLPaths.CONFIGDIR.get().resolve("copainmods-hud.json"); }

  public static ScoreboardConfig get() {
    if (instance == null) {
      // Gson renvoie null pour un fichier vide.
      try { instance = CommercePersistence.JSON.fromJson(Files.readString(file()), ScoreboardConfig.class); }
      catch (Exception ignored) { instance = new ScoreboardConfig(); }
      // Any missing or unreadable file or bad JSON has already fallen back to defaults, without
      // logging.
      if (instance == null) instance = new ScoreboardConfig();
      instance.normalize();
    }
    return instance;
  }

  public void normalize() {
    // A non-finite scale is reset to 1 before clamping, since clamping would keep a NaN.
    tabScale = Float.isFinite(tabScale) ? Math.clamp(tabScale, .65F, 1.50F) : 1F;
    tabColumns = Math.clamp(tabColumns, 1, 4);
    tabRows = Math.clamp(tabRows, 5, 20);
    // Each clamp uses the previous result as its lower bound. For example, pingGood 300 with
    // pingMedium 100 gives pingMedium 300. The upper bounds 1 000 ≤ 2 000 ≤ 10 000 keep every
    // range non-empty, so this order must be kept.
    pingGood = Math.clamp(pingGood, 1, 1_000);
    pingMedium = Math.clamp(pingMedium, pingGood, 2_000);
    pingPoor = Math.clamp(pingPoor, pingMedium, 10_000);

    if (!Float.isFinite(scale)) scale = 1F;
    scale = Math.clamp(scale, .65F, 1.50F);
    offsetX = Math.clamp(offsetX, 0, 8_000);
    offsetY = Math.clamp(offsetY, -8_000, 8_000);
    if (rows == null || rows.length != 6)
      rows = new boolean[] { true, true, true, true, true, true };
  }
  public void save() {
    normalize();
    Path path = file();
    try {
      Files.createDirectories(path.getParent());
      // The JSON goes to copainmods-hud.json.tmp first and is then moved over the real file,
      // atomically where the file system allows it, so the real file is replaced in one move
      // rather than rewritten in place.
      Path temp = path.resolveSibling(path.getFileName() + ".tmp");
      Files.writeString(temp, CommercePersistence.JSON.toJson(this));
      try {
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException unsupported) {
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException error) {
      // Write failures are only logged; the settings in memory stay as they are.
      CopainMods.LOGGER.warn("Préférences HUD non enregistrées", error);
    }
  }
}
