/*
 * Holds the tablist state sent by the server: the row policy, the row order and a roster of
 * entries keyed by player UUID. receive() replaces all three from each "_hud" view. priority() and
 * color() read numbers from an entry's args for tablist sorting and role colour.
 */
package be.dalbevo.copainmods.client.scoreboard;

import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommercePersistence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Données de la tablist reçues du serveur. */
public final class ScoreboardClientData {
  public record Policy(List<Integer> allowed, List<Integer> order, float minimum, float maximum,
      boolean customize) {}

  public static Policy policy = new Policy(List.of(0, 1, 2, 3, 4, 5),
      List.of(0, 1, 2, 3, 4, 5), 0.65F, 1.50F, true);
  public static int[] order = {0, 1, 2, 3, 4, 5};

  public static boolean allowed(int row) { return policy.allowed().contains(row); }

  /** Priorité de tri lue dans le deuxième argument de l'entrée, sans l'afficher dans le tableau. */
  public static int priority(UUID id) {
    CommerceNetwork.Entry entry = roster.get(id);
    // args[1] is parsed as an integer; a missing entry, fewer than two args or a non-number all
    // give 0.
    try { return entry == null || entry.args().size() < 2 ? 0 : Integer.parseInt(entry.args().get(1)); }
    catch (NumberFormatException ignored) { return 0; }
  }
  public static final Map<UUID, CommerceNetwork.Entry> roster = new HashMap<>();

  public static void receive(CommerceNetwork.View view) {
    if (!view.page().equals("_hud")) return;
    try {
      Policy next = CommercePersistence.JSON.fromJson(view.scope(), Policy.class);
      // A new policy is accepted only if every order index is within 0–5 and the scale bounds are
      // finite, positive and ordered; otherwise the previous policy stays.
      if (next != null && next.allowed() != null && next.order() != null
          && next.order().stream().allMatch(i -> i != null && i >= 0 && i < 6)
          && Float.isFinite(next.minimum()) && Float.isFinite(next.maximum())
          && next.minimum() > 0 && next.maximum() >= next.minimum()) policy = next;
    } catch (RuntimeException ignored) { /* politique invalide ; la précédente reste en place */ }
    // Duplicates are dropped, so order can hold fewer than six indices.
    order = policy.order().stream().distinct().mapToInt(Integer::intValue).toArray();
    // The roster is rebuilt from scratch each time, and entries whose id is not a valid UUID are
    // skipped.
    roster.clear();
    for (CommerceNetwork.Entry e : view.entries()) {
      try { roster.put(UUID.fromString(e.id()), e); } catch (IllegalArgumentException ignored) { }
    }
  }

  public static int color(UUID id) {
    CommerceNetwork.Entry entry = roster.get(id);
    if (entry == null || entry.args().isEmpty()) return 0xFFE7C4F1;
    // args[0] is read as a decimal int, so an opaque ARGB colour arrives as a negative number;
    // anything unparsable falls back to the default colour.
    try { return Integer.parseInt(entry.args().getFirst()); } catch (NumberFormatException ignored) { return 0xFFE7C4F1; }
  }
}
