/*
 * Moves one foundation operation through its status machine by chaining asynchronous calls to a
 * Store, which keeps the durable operation record, and a World, which handles payment and the
 * chunk claim. launch reserves or replays the operation, then resume or cancel acts on its current
 * status. Each transition goes through step, which persists the new status before the next world
 * call, and the returned state is fed back in until the operation is closed, applied or frozen.
 * Conflicts move the operation to REVIEW and surface as ReviewRequired. A per-instance map allows
 * one run per operation id at a time.
 */
package be.dalbevo.copainmods.nations;

import be.dalbevo.copainmods.nations.persistence.NationsOperations;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Orchestrates one foundation request across the claim, economy, and SQL store. Every durable phase is recorded before the next side effect and resumed by
 * operation id.
 */
public final class FoundationCoordinator {
    private final Store store;
    private final World world;

    public interface Store {
        /** Creates or replays the operation for this request. */
        CompletableFuture<NationsOperations.Operation> reserve(FoundationRequest request);

        /** Returns the current durable operation state. */
        CompletableFuture<NationsOperations.Operation> operation(UUID operation);

        /** Advances the operation to the given status and returns its updated state. */
        CompletableFuture<NationsOperations.Operation> advance(
            NationsOperations.Operation operation, NationsOperations.Status next, String receipt, UUID civilization
        );

        /** Applies the request and returns the applied operation. */
        CompletableFuture<NationsOperations.Operation> apply(FoundationRequest request, NationsOperations.Operation operation);

        /** Releases what the closed operation still holds. */
        CompletableFuture<Void> release(UUID operation);
    }

    public interface World {
        /** Looks up the deposit state; null when no payment is known. */
        CompletableFuture<NationsMoney.Receipt> payment(FoundationRequest request);

        /** Charges the quoted fee and returns the payment proof. */
        CompletableFuture<String> charge(FoundationRequest request);

        /** Cancels an uncharged request and returns the cancellation proof. */
        CompletableFuture<String> cancel(FoundationRequest request);

        /** Claims the quoted chunk. */
        CompletableFuture<Void> ensureClaim(FoundationRequest request);

        /** Verifies the claim of an applied operation. */
        CompletableFuture<Void> verifyClaim(FoundationRequest request);

        /** Releases the operation's claim. */
        CompletableFuture<Void> releaseClaim(FoundationRequest request);

        /** Refunds the paid fee and returns the refund proof. */
        CompletableFuture<String> refund(FoundationRequest request);
    }

    /** A conflict that needs manual inspection; the operation is frozen in review. */
    public static final class ReviewRequired extends IllegalStateException {
        public ReviewRequired(String message) {
            super(message);
        }
    }

    /** A rejection before SQL commit; the payment is compensated. */
    public static final class ClaimRejected extends IllegalStateException {
        public ClaimRejected(String message) {
            super(message);
        }
    }

    /**
     * In-flight runs keyed by operation id. The map is only touched while holding this object's
     * monitor.
     */
    private final Map<UUID, CompletableFuture<NationsOperations.Operation>> running = new HashMap<>();

    public FoundationCoordinator(Store store, World world) {
        this.store = Objects.requireNonNull(store);
        this.world = Objects.requireNonNull(world);
    }

    /** Advances a confirmed foundation; unresolved ambiguity is returned to the caller as an exception, never as a synthetic success. */
    public CompletableFuture<NationsOperations.Operation> confirm(FoundationRequest quote) {
        return launch(quote, false);
    }

    /** Cancels the operation instead of advancing it. */
    public CompletableFuture<NationsOperations.Operation> cancel(FoundationRequest quote) {
        return launch(quote, true);
    }

    /**
     * Refuses a second concurrent run of the same id and caps in-flight runs at 64. The returned
     * future completes only after the map entry is removed, so a caller retrying from its
     * completion is not told the run is still active. Errors reach the caller unwrapped through
     * root.
     */
    private synchronized CompletableFuture<NationsOperations.Operation> launch(FoundationRequest quote, boolean cancel) {
        if (running.containsKey(quote.operation())) {
            return CompletableFuture.failedFuture(new IllegalStateException("Cette opération est déjà en cours."));
        }
        if (running.size() >= 64) return CompletableFuture.failedFuture(new IllegalStateException("Service Nations occupé ; réessaie."));
        CompletableFuture<NationsOperations.Operation> started = new CompletableFuture<>();
        running.put(quote.operation(), started);
        try {
            store.reserve(quote)
                .thenCompose(operation -> cancel ? cancel(quote, operation) : resume(quote, operation))
                .whenComplete((operation, error) -> {
                    synchronized (this) {
                        running.remove(quote.operation());
                    }
                    if (error == null) started.complete(operation);
                    else started.completeExceptionally(root(error));
                });
        } catch (Throwable ex) {
            running.remove(quote.operation());
            started.completeExceptionally(ex);
        }
        return started;
    }

    /**
     * Each branch either ends the chain or persists the next status and recurses on the state the
     * store returns. After a crash, a later call picks up from the last recorded status.
     */
    private CompletableFuture<NationsOperations.Operation> resume(FoundationRequest quote, NationsOperations.Operation operation) {
        return switch (operation.status()) {
            // PAYMENT_PENDING is made durable before any money call, so a charge is only attempted
            // once that status is recorded.
            case PREPARED -> step(quote, operation, NationsOperations.Status.PAYMENT_PENDING, null)
                .thenCompose(next -> resume(quote, next));
            // Existing payments are looked up first so that a replay does not charge twice. With
            // no receipt, the fee is charged now. An existing receipt that is neither cancelled
            // nor refunded is reused as the PAID proof.
            case PAYMENT_PENDING -> world.payment(quote).thenCompose(receipt -> {
                if (receipt != null && receipt.cancelled()) return world.cancel(quote)
                    .thenCompose(proof -> step(quote, operation, NationsOperations.Status.CANCELLED, proof))
                    .thenCompose(next -> finishClosed(next));
                // A refund before PAID was ever recorded is contradictory, so the operation is
                // frozen.
                if (receipt != null && receipt.refunded()) {
                    return review(quote, operation, "Paiement déjà remboursé ; inspection requise.");
                }
                CompletableFuture<String> paid = receipt == null ? world.charge(quote)
                    : CompletableFuture.completedFuture(NationsMoney.paymentReceipt(quote));
                return paid.thenCompose(proof -> step(quote, operation, NationsOperations.Status.PAID, proof))
                    .thenCompose(next -> resume(quote, next));
            });
            // Claims the chunk, then applies the operation in SQL. ReviewRequired freezes it.
            // ClaimRejected or SQLState class 23 goes to compensation. Any other error fails the
            // future with the status still at PAID, so a later call retries the claim and apply.
            case PAID -> world.ensureClaim(quote).thenCompose(ignored -> store.apply(quote, operation)).exceptionallyCompose(error -> {
                Throwable cause = root(error);
                if (cause instanceof ReviewRequired) return review(quote, operation, cause.getMessage());
                if (cause instanceof ClaimRejected) return step(
                    quote, operation, NationsOperations.Status.COMPENSATION_PENDING, null
                ).thenCompose(next -> resume(quote, next));
                if (cause instanceof SQLException sql) {
                    String state = sql.getSQLState();
                    // SQLState class 23: integrity constraint violation
                    if (state != null && state.startsWith("23")) return step(
                        quote, operation, NationsOperations.Status.COMPENSATION_PENDING, null
                    ).thenCompose(next -> resume(quote, next));
                }
                return CompletableFuture.failedFuture(cause);
            });
            // The claim is released before the refund. A ReviewRequired from either call freezes
            // the operation. Other errors leave it at COMPENSATION_PENDING for a retry.
            case COMPENSATION_PENDING -> world.releaseClaim(quote).thenCompose(ignored -> world.refund(quote))
                .thenCompose(proof -> step(quote, operation, NationsOperations.Status.REFUNDED, proof))
                .thenCompose(this::finishClosed)
                .exceptionallyCompose(error -> root(error) instanceof ReviewRequired
                ? review(quote, operation, root(error).getMessage())
                : CompletableFuture.failedFuture(root(error)));
            // Closed operations are only released in the store and returned as they are.
            case CANCELLED, REFUNDED -> finishClosed(operation);
            // Replaying an applied operation only verifies the claim. It never charges or applies
            // again.
            case APPLIED -> world.verifyClaim(quote).thenApply(ignored -> operation);
            // Fails without writing anything, so a frozen operation stays frozen.
            case REVIEW -> CompletableFuture.failedFuture(
                new ReviewRequired("Opération gelée pour inspection ; aucun nouveau débit autorisé.")
            );
        };
    }

    /**
     * Before payment, cancellation cancels with the world. Once paid, it goes through
     * compensation. An applied foundation cannot be cancelled.
     */
    private CompletableFuture<NationsOperations.Operation> cancel(FoundationRequest quote, NationsOperations.Operation operation) {
        return switch (operation.status()) {
            case PREPARED, PAYMENT_PENDING -> world.payment(quote).thenCompose(receipt -> {
                // A live payment was found. At PAYMENT_PENDING it is recorded as PAID and cancel
                // runs again, which then compensates by releasing the claim and refunding. At
                // PREPARED no payment should exist yet, so the operation goes to review.
                if (receipt != null && !receipt.cancelled()) {
                    if (receipt.refunded()) return review(quote, operation, "État financier contradictoire.");
                    if (operation.status() != NationsOperations.Status.PAYMENT_PENDING) return review(
                        quote, operation, "Paiement avant engagement SQL."
                    );
                    return step(
                        quote, operation, NationsOperations.Status.PAID, NationsMoney.paymentReceipt(quote)
                    ).thenCompose(next -> cancel(quote, next));
                }
                // With no receipt, or a cancelled one, the request is cancelled with the world and
                // the operation is closed as CANCELLED.
                return world.cancel(quote).thenCompose(proof -> step(
                    quote, operation, NationsOperations.Status.CANCELLED, proof
                )).thenCompose(this::finishClosed);
            });
            case PAID -> step(quote, operation, NationsOperations.Status.COMPENSATION_PENDING, null)
                .thenCompose(next -> resume(quote, next));
            // Compensation or a closed state is finished by the same path that resume uses.
            case COMPENSATION_PENDING, CANCELLED, REFUNDED -> resume(quote, operation);
            case APPLIED -> CompletableFuture.failedFuture(
                new IllegalStateException("Implantation déjà fondée ; annulation financière refusée.")
            );
            case REVIEW -> CompletableFuture.failedFuture(new ReviewRequired("Opération gelée pour inspection."));
        };
    }

    /**
     * The only place a status change is persisted. Every advance carries the quote's civilization
     * id.
     */
    private CompletableFuture<NationsOperations.Operation> step(
        FoundationRequest quote, NationsOperations.Operation current, NationsOperations.Status next, String receipt
    ) {
        return store.advance(current, next, receipt, quote.civilization());
    }

    /**
     * Returns the operation as it was passed in, not a state re-read after the release.
     */
    private CompletableFuture<NationsOperations.Operation> finishClosed(NationsOperations.Operation operation) {
        return store.release(operation.id()).thenApply(ignored -> operation);
    }

    /**
     * Records REVIEW, then always fails with ReviewRequired carrying the message. If recording
     * REVIEW fails, that error propagates instead.
     */
    private CompletableFuture<NationsOperations.Operation> review(
        FoundationRequest quote, NationsOperations.Operation operation, String message
    ) {
        return step(quote, operation, NationsOperations.Status.REVIEW, null)
            .thenCompose(ignored -> CompletableFuture.failedFuture(new ReviewRequired(message)));
    }

    /**
     * Peels nested wrappers, for example CompletionException(ExecutionException(SQLException))
     * gives the SQLException. A wrapper with a null cause is returned as it is.
     */
    public static Throwable root(Throwable error) {
        Throwable cause = error;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
            && cause.getCause() != null) cause = cause.getCause();
        return cause;
    }

}
