// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.TicketSet: only what CopainMods uses.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashSet;
import java.util.Set;

/** The chunk positions (packed as longs) an owner forces, without and with ticking. */
public record TicketSet(Set<Long> nonTicking, Set<Long> ticking) {
    public TicketSet() { this(new HashSet<>(), new HashSet<>()); }

    Set<Long> get(boolean isTicking) { return isTicking ? ticking : nonTicking; }

    boolean isEmpty() { return nonTicking.isEmpty() && ticking.isEmpty(); }
}
