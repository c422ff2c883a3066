/*
 * Runs database work one query at a time on a single daemon thread, with a bounded queue in front.
 * submit hands back a future instead of a result. A full queue or a stopped worker shows up as a
 * failed future rather than a thrown exception. Each task opens its own connection from the
 * supplied Connections and closes it when the query finishes. close fails every task still queued
 * so no caller waits forever.
 */
package be.dalbevo.copainmods.nations.persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Bounded single-thread SQL executor; each query runs on its own connection. */
public final class NationsSqlWorker implements AutoCloseable {
    @FunctionalInterface public interface Connections { Connection open() throws SQLException; }
    @FunctionalInterface public interface Query<T> { T run(Connection connection) throws Exception; }

    private final Connections connections;
    private final ThreadPoolExecutor executor;

    public NationsSqlWorker(Connections connections, int queueCapacity) {
        this.connections = Objects.requireNonNull(connections);
        if(queueCapacity < 1) throw new IllegalArgumentException("Capacité SQL invalide.");
        // With capacity 8, one query runs and 8 wait, so a tenth submit is rejected by
        // AbortPolicy.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueCapacity), runnable -> {
                    Thread thread = new Thread(runnable, "copainnations-sql");
                    // Daemon, so a busy or idle worker does not keep the JVM alive.
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    public <T> CompletableFuture<T> submit(Query<T> query) {
        Objects.requireNonNull(query);
        Task<T> task = new Task<>(query);
        try { executor.execute(task); }
        catch(RejectedExecutionException ex) { task.result.completeExceptionally(ex); }
        return task.result;
    }

    @Override public void close() {
        // shutdownNow interrupts the running query and returns the tasks that never started, and
        // each of those is failed explicitly.
        for(Runnable pending : executor.shutdownNow()) if(pending instanceof Task<?> task)
            task.result.completeExceptionally(new RejectedExecutionException("Service SQL arrêté."));
    }
    /**
     * Call after close to wait for a query that was already running.
     */
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }

    private final class Task<T> implements Runnable {
        private final Query<T> query;
        private final CompletableFuture<T> result = new CompletableFuture<>();
        private Task(Query<T> query) { this.query = query; }
        @Override public void run() {
            // A future cancelled while queued skips its work without opening a connection.
            if(result.isCancelled()) return;
            try {
                T value;
                // The connection is closed before the result is published.
                try(Connection connection = connections.open()) { value = query.run(connection); }
                result.complete(value);
            }
            catch(Exception ex) { result.completeExceptionally(ex); }
            catch(Error error) { result.completeExceptionally(error); throw error; }
        }
    }
}
