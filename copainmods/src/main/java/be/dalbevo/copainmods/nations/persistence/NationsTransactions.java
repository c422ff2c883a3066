/*
 * Runs a unit of database work inside a transaction on a connection the caller keeps, returning
 * the work's result.
 */
package be.dalbevo.copainmods.nations.persistence;

import java.sql.Connection;
import java.sql.SQLException;

/** One explicit transaction on the caller's connection: commit on success, rollback on any failure, autocommit restored. */
final class NationsTransactions {
    @FunctionalInterface
    interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private NationsTransactions() {}

    /**
     * The previous autocommit setting is restored on both paths. A failing rollback or restore is
     * attached as suppressed, and the original failure is still rethrown.
     */
    static <T> T execute(Connection connection, Work<T> work) throws SQLException {
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        T result;
        try {
            result = work.run(connection);
            connection.commit();
        } catch (Throwable failure) {
            try { connection.rollback(); connection.setAutoCommit(autoCommit); }
            catch (SQLException cleanup) { failure.addSuppressed(cleanup); }
            throw failure;
        }
        connection.setAutoCommit(autoCommit);
        return result;
    }
}
