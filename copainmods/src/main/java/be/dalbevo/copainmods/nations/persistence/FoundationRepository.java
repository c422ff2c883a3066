/*
 * Persists a civilization foundation order in three steps, all keyed by the operation UUID.
 * reserve records a PREPARED operation along with the quote and its reservation row. apply turns a
 * PAID operation into civilization, municipality, citizenship, leadership and territory rows and
 * marks it APPLIED. releaseClosed drops the reservation once the operation is REFUNDED or
 * CANCELLED. Each step runs through NationsTransactions.execute and re-reads the stored operation
 * and quote, comparing them with verify and equals, so a repeated call with the same request
 * returns the existing operation instead of writing twice.
 */
package be.dalbevo.copainmods.nations.persistence;

import be.dalbevo.copainmods.nations.CivilizationNames;
import be.dalbevo.copainmods.nations.FoundationRequest;
import be.dalbevo.copainmods.territories.ChunkKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

public final class FoundationRepository {
    private FoundationRepository() {}

    /**
     * A second call with an equal request returns the stored operation. Each of the following ends
     * in SQLException: a different request under the same id, an operation past PREPARED with no
     * quote, or an actor who already leads or belongs somewhere.
     */
    public static NationsOperations.Operation reserve(Connection connection, FoundationRequest request) throws Exception {
        return NationsTransactions.execute(connection, c -> {
            // Runs first, ahead of the operation insert and the membership check below.
            CitizenshipRepository.lock(c);
            // When a row with a clashing key already exists, the duplicate-key clause makes this
            // insert a no-op, so the existing row, with its own status and timestamps, is what
            // gets read back next.
            try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO cpn_operations(id,actor_uuid,action,fingerprint,status,created_at,updated_at)"
                    + " VALUES(?,?,'foundation',?,'PREPARED',?,?) ON DUPLICATE KEY UPDATE id=id")) {
                insert.setString(1, request.operation().toString());
                insert.setString(2, request.actor().toString());
                insert.setString(3, request.fingerprint());
                // A fresh row gets the same createdAt for both created_at and updated_at.
                insert.setLong(4, request.createdAt());
                insert.setLong(5, request.createdAt());
                insert.executeUpdate();
            }
            NationsOperations.Operation operation = NationsOperations.find(c, request.operation()).orElseThrow();
            // Rejects a row already stored under this id for another actor, action or fingerprint.
            verify(operation, request);
            Optional<FoundationRequest> previous = find(c, request.operation());
            // The quote is already saved, so a retry of the same reservation returns here without
            // inserting the request and reservation rows again.
            if (previous.isPresent()) {
                if (!previous.get().equals(request)) throw new SQLException("Demande de fondation contradictoire.");
                return operation;
            }
            // There is no quote yet but the operation has moved past PREPARED, meaning an earlier
            // run stopped half way; it is refused rather than resumed.
            if (operation.status() != NationsOperations.Status.PREPARED) {
                throw new SQLException("Demande incomplète ; inspection requise.");
            }
            // The UNION covers both tables; a single row means the actor already leads a
            // civilization or holds a citizenship, and that is enough to refuse.
            try (PreparedStatement check = c.prepareStatement(
                "SELECT player_uuid FROM cpn_leaderships WHERE player_uuid=?"
                    + " UNION SELECT player_uuid FROM cpn_citizenships WHERE player_uuid=?")) {
                check.setString(1, request.actor().toString());
                check.setString(2, request.actor().toString());
                try (ResultSet rows = check.executeQuery()) {
                    if (rows.next()) throw new SQLException("Déjà citoyen ou dirigeant principal.");
                }
            }
            try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO cpn_foundation_requests(operation_id,civilization_id,municipality_id,actor_uuid,name,name_key,public_slug,color_rgb,description,dimension,chunk_x,chunk_z,protection_team_uuid,fee,created_at)"
                    + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // bind fills the 15 placeholders in the column order written above.
                bind(insert, request); insert.executeUpdate();
            }
            // Records the name key, slug, chunk and team under the operation id; releaseClosed
            // deletes this row, while apply leaves it in place.
            try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO cpn_foundation_reservations(operation_id,actor_uuid,name_key,public_slug,dimension,chunk_x,chunk_z,protection_team_uuid)"
                    + " VALUES(?,?,?,?,?,?,?,?)")) {
                insert.setString(1, request.operation().toString());
                insert.setString(2, request.actor().toString());
                // The key comes from CivilizationNames.key on the name, the same derivation that
                // bind and apply use.
                insert.setString(3, CivilizationNames.key(request.name()));
                insert.setString(4, request.slug());
                insert.setString(5, request.chunk().dimension());
                insert.setInt(6, request.chunk().x());
                insert.setInt(7, request.chunk().z());
                insert.setString(8, request.team().toString());
                insert.executeUpdate();
            }
            return operation;
        });
    }

    /**
     * Rebuilds a FoundationRequest from its stored row, or returns empty when no row has this
     * operation id. name_key is not read back. The selected columns follow the constructor order:
     * four UUIDs, then name, slug, color, description, chunk, team, fee and createdAt.
     */
    public static Optional<FoundationRequest> find(Connection c, UUID operation) throws SQLException {
        try (PreparedStatement query = c.prepareStatement(
            "SELECT operation_id,civilization_id,municipality_id,actor_uuid,name,public_slug,color_rgb,description,dimension,chunk_x,chunk_z,protection_team_uuid,fee,created_at FROM cpn_foundation_requests WHERE operation_id=?")) {
            query.setString(1, operation.toString());
            try (ResultSet r = query.executeQuery()) {
                if (!r.next()) return Optional.empty();
                return Optional.of(new FoundationRequest(
                    UUID.fromString(r.getString(1)), UUID.fromString(r.getString(2)),
                    UUID.fromString(r.getString(3)), UUID.fromString(r.getString(4)),
                    r.getString(5), r.getString(6), r.getInt(7), r.getString(8),
                    new ChunkKey(r.getString(9), r.getInt(10), r.getInt(11)),
                    UUID.fromString(r.getString(12)), r.getLong(13), r.getLong(14)));
            }
        }
    }

    /**
     * Returns this actor's oldest request whose operation is not APPLIED, REFUNDED or CANCELLED,
     * with ties on created_at broken by operation_id. Only the id is selected here; the full row
     * comes from a second query through find.
     */
    public static Optional<FoundationRequest> pendingForActor(Connection c, UUID actor) throws SQLException {
        try (PreparedStatement query = c.prepareStatement(
            "SELECT r.operation_id FROM cpn_foundation_requests r JOIN cpn_operations o ON o.id=r.operation_id"
                + " WHERE r.actor_uuid=? AND o.status NOT IN ('APPLIED','REFUNDED','CANCELLED')"
                + " ORDER BY r.created_at,r.operation_id LIMIT 1")) {
            query.setString(1, actor.toString());
            try (ResultSet rows = query.executeQuery()) {
                return rows.next() ? find(c, UUID.fromString(rows.getString(1))) : Optional.empty();
            }
        }
    }

    /**
     * Performs the foundation once payment is recorded. expected is checked against the request
     * before the transaction opens. Inside it, the stored quote must equal the request exactly,
     * and the stored operation must equal expected, be PAID and carry a receipt. An operation
     * already APPLIED is returned as is, so retries write nothing. now stamps every new row.
     */
    public static NationsOperations.Operation apply(Connection connection, FoundationRequest request,
            NationsOperations.Operation expected, long now) throws Exception {
        verify(expected, request);
        return NationsTransactions.execute(connection, c -> {
            FoundationRequest stored = find(c, request.operation()).orElseThrow(() -> new SQLException("Devis absent."));
            if (!stored.equals(request)) throw new SQLException("Devis modifié.");
            NationsOperations.Operation operation = NationsOperations.find(c, request.operation()).orElseThrow();
            verify(operation, request);
            if (operation.status() == NationsOperations.Status.APPLIED) return operation;
            if (!operation.equals(expected)
                || expected.status() != NationsOperations.Status.PAID
                || expected.receipt() == null) {
                throw new SQLException("Paiement durable non confirmé.");
            }

            // The new civilization starts at tier SETTLEMENT with the actor as founder.
            try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO cpn_civilizations(id,name,name_key,public_slug,founder_uuid,tier,color_rgb,description,founded_at)"
                    + " VALUES(?,?,?,?,?,'SETTLEMENT',?,?,?)")) {
                insert.setString(1, request.civilization().toString()); insert.setString(2, request.name());
                insert.setString(3, CivilizationNames.key(request.name())); insert.setString(4, request.slug());
                insert.setString(5, request.actor().toString()); insert.setInt(6, request.color());
                insert.setString(7, request.description()); insert.setLong(8, now); insert.executeUpdate();
            }
            // The first municipality reuses the civilization name and its key, with the founder as
            // mayor.
            try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO cpn_municipalities(id,civilization_id,name,name_key,mayor_uuid,created_at) VALUES(?,?,?,?,?,?)")) {
                insert.setString(1, request.municipality().toString()); insert.setString(2, request.civilization().toString());
                insert.setString(3, request.name()); insert.setString(4, CivilizationNames.key(request.name()));
                insert.setString(5, request.actor().toString()); insert.setLong(6, now); insert.executeUpdate();
            }
            // The founder becomes citizen and then leader, the two memberships that reserve checks
            // for.
            try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO cpn_citizenships(player_uuid,municipality_id,joined_at,last_active_at) VALUES(?,?,?,?)")) {
                insert.setString(1, request.actor().toString()); insert.setString(2, request.municipality().toString());
                insert.setLong(3, now); insert.setLong(4, now); insert.executeUpdate();
            }
            try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO cpn_leaderships(player_uuid,civilization_id) VALUES(?,?)")) {
                insert.setString(1, request.actor().toString()); insert.setString(2, request.civilization().toString());
                insert.executeUpdate();
            }
            // Claims the quoted chunk for the new municipality under the quoted protection team.
            try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO cpn_territory_chunks(dimension,chunk_x,chunk_z,municipality_id,protection_team_uuid,claimed_at) VALUES(?,?,?,?,?,?)")) {
                insert.setString(1, request.chunk().dimension()); insert.setInt(2, request.chunk().x());
                insert.setInt(3, request.chunk().z()); insert.setString(4, request.municipality().toString());
                insert.setString(5, request.team().toString()); insert.setLong(6, now); insert.executeUpdate();
            }
            // Moves the operation from expected to APPLIED and records the civilization id as
            // target; a null receipt is passed at this step.
            return NationsOperations.advanceInTransaction(c, expected, NationsOperations.Status.APPLIED, null, request.civilization(), now);
        });
    }

    /**
     * Deletes the reservation row only once the operation has reached REFUNDED or CANCELLED; any
     * other status, or an unknown id, throws before anything is deleted. Deleting an absent row is
     * not an error, so a repeat call succeeds.
     */
    public static void releaseClosed(Connection connection, UUID operation) throws Exception {
        NationsTransactions.execute(connection, c -> {
            NationsOperations.Operation current = NationsOperations.find(c, operation).orElseThrow();
            if (current.status() != NationsOperations.Status.REFUNDED
                && current.status() != NationsOperations.Status.CANCELLED) {
                throw new SQLException("Remboursement ou annulation non confirmé.");
            }
            try (PreparedStatement delete = c.prepareStatement("DELETE FROM cpn_foundation_reservations WHERE operation_id=?")) {
                delete.setString(1, operation.toString()); delete.executeUpdate();
            }
            // execute needs a result value, and this step has none.
            return null;
        });
    }

    /**
     * Compares id, actor, action and fingerprint only; status and receipt are checked by the
     * callers.
     */
    private static void verify(NationsOperations.Operation operation, FoundationRequest request) throws SQLException {
        if (!operation.id().equals(request.operation()) || !operation.actor().equals(request.actor())
            || !operation.action().equals("foundation") || !operation.fingerprint().equals(request.fingerprint())) {
            throw new SQLException("Identité du devis non confirmée.");
        }
    }

    /**
     * Indexes 1 to 15 follow the column list of the cpn_foundation_requests insert, so any column
     * added there must be bound here at the matching index.
     */
    private static void bind(PreparedStatement q, FoundationRequest r) throws SQLException {
        q.setString(1, r.operation().toString()); q.setString(2, r.civilization().toString());
        q.setString(3, r.municipality().toString()); q.setString(4, r.actor().toString());
        q.setString(5, r.name()); q.setString(6, CivilizationNames.key(r.name())); q.setString(7, r.slug());
        q.setInt(8, r.color()); q.setString(9, r.description()); q.setString(10, r.chunk().dimension());
        q.setInt(11, r.chunk().x()); q.setInt(12, r.chunk().z()); q.setString(13, r.team().toString());
        q.setLong(14, r.fee()); q.setLong(15, r.createdAt());
    }
}
