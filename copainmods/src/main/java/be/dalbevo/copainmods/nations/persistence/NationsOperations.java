/*
 * Keeps a durable ledger of operations in cpn_operations, each row moving through the Status state
 * machine. prepare reserves an id idempotently and returns the stored row, and advance then moves
 * it one step at a time. Each step locks the row, checks it against the caller's copy, bumps
 * revision and writes an audit row in the same transaction. Callers must pass back the Operation
 * last returned, because any stale copy is refused. find and pending read rows without changing
 * them, and pending pages through rows that are not yet in a final status.
 */
package be.dalbevo.copainmods.nations.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Durable financial operation ledger. */
public final class NationsOperations {
    /**
     * REVIEW is reachable from PREPARED, PAYMENT_PENDING, PAID and COMPENSATION_PENDING, while
     * every other target follows the switch. APPLIED, REFUNDED, REVIEW and CANCELLED allow no
     * further move. For example, PAID permits APPLIED but not CANCELLED.
     */
    public enum Status {
        PREPARED, PAYMENT_PENDING, PAID, APPLIED, COMPENSATION_PENDING, REFUNDED, REVIEW, CANCELLED;
        public boolean permits(Status next) {
            if(next == REVIEW) return this != APPLIED && this != REFUNDED && this != REVIEW && this != CANCELLED;
            return switch(this) {
                case PREPARED -> next == PAYMENT_PENDING || next == CANCELLED;
                case PAYMENT_PENDING -> next == PAID || next == CANCELLED;
                case PAID -> next == APPLIED || next == COMPENSATION_PENDING;
                case COMPENSATION_PENDING -> next == REFUNDED;
                default -> false;
            };
        }
    }
    /**
     * Mirrors one row column for column, and record equality over all nine fields lets
     * advanceInTransaction detect any concurrent change.
     */
    public record Operation(UUID id, UUID actor, String action, String fingerprint, Status status, String receipt,
            long createdAt, long updatedAt, long revision) {}

    private NationsOperations() {}

    public static Operation prepare(Connection connection, UUID id, UUID actor, String action,
            String fingerprint, long now) throws Exception {
        Objects.requireNonNull(id); Objects.requireNonNull(actor);
        // The action is one lowercase letter followed by up to 63 of [a-z0-9_.], so 64 characters
        // at most. The fingerprint is exactly 64 lowercase hex characters.
        if(action == null || !action.matches("[a-z][a-z0-9_.]{0,63}") || fingerprint == null
                || !fingerprint.matches("[0-9a-f]{64}") || now < 0)
            throw new IllegalArgumentException("Identité d'opération invalide.");
        return NationsTransactions.execute(connection, c -> {
            // The no-op duplicate-key clause makes a repeated prepare with an existing id leave
            // the stored row untouched instead of failing.
            try(PreparedStatement insert = c.prepareStatement("INSERT INTO cpn_operations(id,actor_uuid,action,fingerprint,status,created_at,updated_at) VALUES(?,?,?,?,'PREPARED',?,?) ON DUPLICATE KEY UPDATE id=id")) {
                insert.setString(1, id.toString()); insert.setString(2, actor.toString()); insert.setString(3, action);
                insert.setString(4, fingerprint); insert.setLong(5, now); insert.setLong(6, now); insert.executeUpdate();
            }
            // The locked re-read returns whichever row owns the id. A retry with the same actor,
            // action and fingerprint gets the existing row back, possibly already past PREPARED,
            // while a different request reusing the id is rejected.
            Operation stored = find(c, id, true).orElseThrow(() -> new SQLException("Opération absente après réservation."));
            if(!stored.actor().equals(actor) || !stored.action().equals(action) || !stored.fingerprint().equals(fingerprint))
                throw new SQLException("Clé d'opération déjà utilisée pour une autre demande.");
            return stored;
        });
    }

    /**
     * Runs advanceInTransaction through NationsTransactions.execute on the given connection.
     */
    public static Operation advance(Connection connection, Operation expected, Status next,
            String receipt, UUID target, long now) throws Exception {
        return NationsTransactions.execute(connection,
                c -> advanceInTransaction(c, expected, next, receipt, target, now));
    }

    /**
     * Package-private for callers already inside a transaction, which the autocommit check
     * enforces.
     */
    static Operation advanceInTransaction(Connection c, Operation expected, Status next,
            String receipt, UUID target, long now) throws SQLException {
        if(c.getAutoCommit()) throw new SQLException("Transaction explicite requise.");
        Objects.requireNonNull(expected); Objects.requireNonNull(next); Objects.requireNonNull(target);
        if(!expected.status().permits(next)) throw new IllegalArgumentException("Transition d'opération invalide.");
        // Time may not run backwards from the last update, and a revision at Long.MAX_VALUE is
        // refused because revision+1 would overflow.
        if(now < expected.updatedAt() || expected.revision() == Long.MAX_VALUE)
            throw new IllegalArgumentException("Transition d'opération invalide.");
        if(receipt != null && (receipt.isBlank() || receipt.length() > 128))
            throw new IllegalArgumentException("Reçu invalide.");
        // A receipt is required for PAID, REFUNDED and CANCELLED and forbidden for every other
        // target. For example, PAID to APPLIED must pass null and keeps the PAID receipt.
        if((next == Status.PAID || next == Status.REFUNDED || next == Status.CANCELLED) && receipt == null)
            throw new IllegalArgumentException("Reçu fournisseur obligatoire.");
        if(receipt != null && next != Status.PAID && next != Status.REFUNDED && next != Status.CANCELLED)
            throw new IllegalArgumentException("Un reçu ne peut changer que lors d'un paiement ou remboursement confirmé.");
        String evidence = receipt == null ? expected.receipt() : receipt;
        // Locks the row and compares every field, so a copy read before another transition fails
        // here rather than overwriting it.
        Operation current = find(c, expected.id(), true).orElseThrow(() -> new SQLException("Opération absente."));
        if(!current.equals(expected)) throw new SQLException("Opération modifiée ; réconciliation requise.");
        // The revision and status guards in WHERE must match exactly one row. Any other count
        // aborts the transition, and the audit insert below is not reached.
        try(PreparedStatement update = c.prepareStatement("UPDATE cpn_operations SET status=?,provider_receipt=?,updated_at=?,revision=revision+1 WHERE id=? AND revision=? AND status=?")) {
            update.setString(1, next.name()); update.setString(2, evidence); update.setLong(3, now);
            update.setString(4, expected.id().toString()); update.setLong(5, expected.revision());
            update.setString(6, expected.status().name()); if(update.executeUpdate() != 1)
                throw new SQLException("Transition non confirmée.");
        }
        try(PreparedStatement audit = c.prepareStatement("INSERT INTO cpn_audit_logs(operation_id,target_uuid,detail,occurred_at) VALUES(?,?,?,?)")) {
            audit.setString(1, expected.id().toString()); audit.setString(2, target.toString());
            // The detail reads, for example, "PAYMENT_PENDING -> PAID; receipt=R1", and the
            // receipt part is omitted when none was passed.
            audit.setString(3, expected.status().name() + " -> " + next.name() + (receipt == null ? "" : "; receipt=" + receipt));
            audit.setLong(4, now); audit.executeUpdate();
        }
        // Re-reads so the caller gets the incremented revision and new updatedAt needed for its
        // next advance.
        return find(c, expected.id(), false).orElseThrow();
    }

    public static Optional<Operation> find(Connection connection, UUID id) throws SQLException {
        return find(connection, Objects.requireNonNull(id), false);
    }
    private static Optional<Operation> find(Connection connection, UUID id, boolean lock) throws SQLException {
        // With lock set, FOR UPDATE is appended so the row stays locked until the surrounding
        // transaction ends.
        try(PreparedStatement query = connection.prepareStatement("SELECT id,actor_uuid,action,fingerprint,status,provider_receipt,created_at,updated_at,revision FROM cpn_operations WHERE id=?" + (lock ? " FOR UPDATE" : ""))) {
            query.setString(1, id.toString());
            try(ResultSet rows = query.executeQuery()) { return rows.next() ? Optional.of(read(rows)) : Optional.empty(); }
        }
    }
    /**
     * Pages by id, ascending. Pass the last id of the previous page as after and a limit from 1 to
     * 100. Rows in REVIEW are included.
     */
    public static List<Operation> pending(Connection connection, UUID after, int limit) throws SQLException {
        if(limit < 1 || limit > 100) throw new IllegalArgumentException("Page SQL invalide.");
        ArrayList<Operation> result = new ArrayList<>();
        try(PreparedStatement q = connection.prepareStatement("SELECT id,actor_uuid,action,fingerprint,status,provider_receipt,created_at,updated_at,revision FROM cpn_operations WHERE status NOT IN ('APPLIED','REFUNDED','CANCELLED') AND id>? ORDER BY id LIMIT ?")) {
            q.setString(1, after == null ? "" : after.toString());
            q.setInt(2, limit);
            try(ResultSet rows = q.executeQuery()) { while(rows.next()) result.add(read(rows)); }
        }
        return List.copyOf(result);
    }
    /**
     * A malformed UUID or an unknown status name in a row becomes an SQLException.
     */
    private static Operation read(ResultSet rows) throws SQLException {
        try {
            return new Operation(UUID.fromString(rows.getString(1)), UUID.fromString(rows.getString(2)),
                    rows.getString(3), rows.getString(4), Status.valueOf(rows.getString(5)), rows.getString(6),
                    rows.getLong(7), rows.getLong(8), rows.getLong(9));
        } catch(IllegalArgumentException ex) { throw new SQLException("Opération persistée invalide.", ex); }
    }
}
