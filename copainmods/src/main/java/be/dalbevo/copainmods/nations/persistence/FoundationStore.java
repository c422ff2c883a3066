/*
 * Adapts the foundation repository and operation lookups to FoundationCoordinator.Store by running
 * each call on the NationsDatabase worker and returning its future. While the database is not
 * READY, every call yields a failed future.
 */
package be.dalbevo.copainmods.nations.persistence;

import be.dalbevo.copainmods.nations.FoundationCoordinator;
import be.dalbevo.copainmods.nations.FoundationRequest;

import java.time.Clock;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class FoundationStore implements FoundationCoordinator.Store {
    private final NationsDatabase database;
    private final Clock clock;
    public FoundationStore(NationsDatabase database, Clock clock) { this.database = database; this.clock = clock; }
    @Override public CompletableFuture<NationsOperations.Operation> reserve(FoundationRequest r) { return database.submit(c -> FoundationRepository.reserve(c, r)); }
    @Override public CompletableFuture<NationsOperations.Operation> operation(UUID id) { return database.submit(c -> NationsOperations.find(c, id).orElseThrow()); }
    @Override public CompletableFuture<NationsOperations.Operation> advance(NationsOperations.Operation expected, NationsOperations.Status next, String receipt, UUID target) {
        // Uses the later of the clock and the last update, so stamps never go backwards: a clock
        // of 1000 with updatedAt 1200 gives 1200.
        return database.submit(c -> NationsOperations.advance(c, expected, next, receipt, target, Math.max(clock.millis(), expected.updatedAt())));
    }
    /**
     * The same rule as advance applies: the apply timestamp is never earlier than the paid
     * operation's updatedAt.
     */
    @Override public CompletableFuture<NationsOperations.Operation> apply(FoundationRequest r, NationsOperations.Operation paid) { return database.submit(c -> FoundationRepository.apply(c, r, paid, Math.max(clock.millis(), paid.updatedAt()))); }
    /**
     * The lambda returns null so the worker can type the result as Void.
     */
    @Override public CompletableFuture<Void> release(UUID id) { return database.submit(c -> { FoundationRepository.releaseClosed(c, id); return null; }); }
}
