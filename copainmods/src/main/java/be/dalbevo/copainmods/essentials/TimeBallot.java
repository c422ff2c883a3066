/*
 * Holds a yes/no vote among players fixed when it is created and ends it as soon as the outcome
 * can no longer change. Votes can be changed while the ballot is open. nextTime works out the next
 * day or night tick.
 */
package be.dalbevo.copainmods.essentials;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Vote sur un électorat figé au lancement. */
public final class TimeBallot {
    public enum Result { OPEN, PASSED, REJECTED }
    private final Set<UUID> eligible;
    private final Map<UUID, Boolean> votes = new HashMap<>();
    private Result result = Result.OPEN;

    public TimeBallot(Set<UUID> eligible) {
        if (eligible.isEmpty()) throw new IllegalArgumentException("Aucun joueur pour voter.");
        this.eligible = Set.copyOf(eligible);
    }
    /**
     * Half the electorate rounded up: 3 voters need 2, 4 voters need 2.
     */
    public int required() { return (eligible.size() + 1) / 2; }
    public int yes() { return (int) votes.values().stream().filter(Boolean::booleanValue).count(); }
    public int no() { return votes.size() - yes(); }
    public Result result() { return result; }

    public void cast(UUID player, boolean accept) {
        if (result != Result.OPEN) throw new IllegalArgumentException("Ce vote est terminé.");
        if (!eligible.contains(player)) throw new IllegalArgumentException("Tu n'étais pas connecté au lancement de ce vote.");
        if (votes.containsKey(player) && votes.get(player) == accept)
            throw new IllegalArgumentException("Tu as déjà exprimé ce choix.");
        votes.put(player, accept);
        if (yes() >= required()) result = Result.PASSED;
        else if (eligible.size() - no() < required()) result = Result.REJECTED;
    }

    public void expire() { if (result == Result.OPEN) result = Result.REJECTED; }

    /** Horloge 24 000 ticks : 1 000 pour jour, 13 000 pour nuit. */
    public static long nextTime(long current, boolean day) {
        // Current time 25000 for day gives 25000 itself, while 26000 gives 25000, which is already
        // past, so 49000.
        long target = Math.floorDiv(current, 24000L) * 24000L + (day ? 1000L : 13000L);
        return target < current ? target + 24000L : target;
    }
}
