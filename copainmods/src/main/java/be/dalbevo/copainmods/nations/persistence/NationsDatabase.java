/*
 * Wraps the SQL worker in a small state machine. start runs the migrations and a SELECT 1 probe on
 * the worker, and the outcome moves the state from STARTING to READY or FAILED. submit passes
 * queries on only while READY. Every read and change of state happens under the instance monitor.
 */
package be.dalbevo.copainmods.nations.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

public final class NationsDatabase implements AutoCloseable {
    public enum State { DISABLED, STARTING, READY, FAILED, CLOSED }

    private State state;
    private final NationsSqlWorker worker;
    private CompletableFuture<Void> startup;

    private NationsDatabase(State state, NationsSqlWorker worker) {
        this.state = state;
        this.worker = worker;
    }

    public static NationsDatabase disabled() {
        return new NationsDatabase(State.DISABLED, null);
    }

    public static NationsDatabase failed() {
        return new NationsDatabase(State.FAILED, null);
    }

    public static NationsDatabase start(NationsSqlWorker.Connections connections, int capacity) {
        NationsDatabase database = new NationsDatabase(State.STARTING, new NationsSqlWorker(connections, capacity));
        // Migrations run before the probe, so READY means both the schema check and a live round
        // trip succeeded.
        database.startup = database.worker.submit(connection -> {
            NationsMigrations.apply(connection);
            try (PreparedStatement query = connection.prepareStatement("SELECT 1");
                 ResultSet rows = query.executeQuery()) {
                if (!rows.next() || rows.getInt(1) != 1) throw new SQLException("Contrôle SQL non confirmé.");
            }
            return null;
        });
        // The state changes only if it is still STARTING, so a close that lands during startup
        // stays CLOSED.
        database.startup.whenComplete((ignored, failure) -> {
            // Locks the same monitor as the synchronized methods.
            synchronized (database) {
                if (database.state == State.STARTING) {
                    database.state = failure == null ? State.READY : State.FAILED;
                }
            }
        });
        return database;
    }

    public synchronized State state() {
        return state;
    }

    public synchronized String diagnostic() {
        return switch (state) {
            case DISABLED -> "MariaDB : désactivée dans la configuration serveur.";
            case STARTING -> "MariaDB : connexion et migrations en cours.";
            case READY -> "MariaDB : schéma vérifié au démarrage.";
            case FAILED -> "MariaDB : initialisation refusée. Vérifier connexion, secrets et historique des migrations.";
            case CLOSED -> "MariaDB : service arrêté.";
        };
    }

    public synchronized <T> CompletableFuture<T> submit(NationsSqlWorker.Query<T> query) {
        // Unavailability comes back as a failed future rather than a thrown exception, so callers
        // handle it like any query failure.
        if (state != State.READY) return CompletableFuture.failedFuture(new IllegalStateException("MariaDB non disponible."));
        return worker.submit(query);
    }

    @Override
    public synchronized void close() {
        state = State.CLOSED;
        // Instances from disabled and failed have no worker.
        if (worker != null) worker.close();
    }
}
