/*
 * Runs the nations schema migrations and the foundation and citizenship repositories against a
 * live MariaDB, each test in its own scratch database. scratchDatabase creates that database and
 * points the settings at it. ready() starts a NationsDatabase worker on those settings and waits
 * for its startup. run() submits one query to the worker and unwraps its failure, and found()
 * chains reserve, two status advances and apply into one foundation. Each worker started is kept
 * in the started list so dropScratch can close it before dropping the scratch database.
 */
package be.dalbevo.copainmods.nations.persistence;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.nations.FoundationRequest;
import be.dalbevo.copainmods.nations.persistence.NationsOperations.Status;
import be.dalbevo.copainmods.territories.ChunkKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The shipped migrations and the repositories' SQL on a real MariaDB (the COPAINNATIONS_DB_* variables,
 * set by .ci/run). Each test runs in a scratch database {@code <name>_t<random>} that it drops afterwards.
 */
class NationsMigrationsTest {
    /**
     * Every table the migrations must leave in the scratch schema. The test compares it as a set
     * against information_schema, so order does not matter and any extra or missing table fails
     * the test.
     */
    static final Set<String> TABLES = Set.of("cpn_schema_history", "cpn_operations", "cpn_audit_logs",
        "cpn_civilizations", "cpn_municipalities", "cpn_citizenships", "cpn_leaderships", "cpn_territory_chunks",
        "cpn_foundation_requests", "cpn_foundation_reservations", "cpn_invitations", "cpn_membership_events",
        "cpn_membership_lock");

    /**
     * Name of the scratch database, which dropScratch reuses; it stays null when the assumption
     * skips the test.
     */
    String scratch;
    /**
     * Settings aimed at the scratch database rather than the configured one. They are null until
     * scratchDatabase succeeds, and dropScratch checks that before dropping anything.
     */
    NationsDatabaseSettings settings;
    /**
     * Each NationsDatabase a test starts, including ones expected to fail, so all of them are
     * closed after the test whatever its outcome.
     */
    final List<NationsDatabase> started = new ArrayList<>();

    @BeforeEach void scratchDatabase() throws SQLException {
        // A copy is needed because System.getenv() is unmodifiable and the database name is
        // replaced below.
        Map<String, String> env = new HashMap<>(System.getenv());
        // When any of the three variables is missing, the test is skipped rather than failed, so
        // the suite still runs without a database.
        Assumptions.assumeTrue(env.get("COPAINNATIONS_DB_NAME") != null && env.get("COPAINNATIONS_DB_USER") != null
            && env.get("COPAINNATIONS_DB_PASSWORD") != null, "COPAINNATIONS_DB_* absent: no MariaDB to test on");
        String base = env.get("COPAINNATIONS_DB_NAME");
        // The base is cut to 54 characters so that, with "_t" and eight UUID characters, the name
        // stays within MariaDB's 64-character identifier limit; a 60-character base gives 54 + 2 +
        // 8 = 64.
        scratch = base.substring(0, Math.min(base.length(), 54)) + "_t" + UUID.randomUUID().toString().substring(0, 8);
        // This connects with the unmodified settings, which name the configured database, to
        // create the scratch one beside it.
        try (Connection c = NationsDatabaseSettings.fromEnvironment(env).open(); var s = c.createStatement()) {
            s.execute("CREATE DATABASE `" + scratch + "` CHARACTER SET utf8mb4");
        }
        // The settings are rebuilt on the scratch name only after it exists, so every later
        // connection lands in it.
        env.put("COPAINNATIONS_DB_NAME", scratch);
        settings = NationsDatabaseSettings.fromEnvironment(env);
    }

    @AfterEach void dropScratch() throws SQLException {
        // Workers are closed first so no open connection is left in the database about to be
        // dropped.
        started.forEach(NationsDatabase::close);
        if (settings == null) return;
        try (Connection c = settings.open(); var s = c.createStatement()) { s.execute("DROP DATABASE `" + scratch + "`"); }
    }

    /** Starts the worker as NationsModule does, and waits for the startup task (migrations, then SELECT 1). */
    NationsDatabase ready() throws Exception {
        // The worker is recorded as soon as it exists, so it is closed even if the assertions
        // below fail.
        NationsDatabase database = NationsDatabase.start(settings, 8);
        started.add(database);
        // Polls every 100 ms for at most 300 rounds, about 30 seconds, while the state is still
        // STARTING.
        for (int i = 0; i < 300 && database.state() == NationsDatabase.State.STARTING; i++) Thread.sleep(100);
        if (database.state() == NationsDatabase.State.FAILED) {
            // If this direct run happens to succeed, the assertion below still fails on the FAILED
            // state.
            try (Connection c = settings.open()) { NationsMigrations.apply(c); } // shows the cause NationsDatabase keeps
        }
        assertEquals(NationsDatabase.State.READY, database.state());
        return database;
    }

    <T> T run(NationsDatabase database, NationsSqlWorker.Query<T> query) throws Exception {
        // Waits at most 30 seconds for the worker; a timeout surfaces as a TimeoutException.
        try { return database.submit(query).get(30, TimeUnit.SECONDS); }
        catch (ExecutionException ex) { throw ex.getCause() instanceof Exception e ? e : ex; }
    }

    /**
     * Returns each row as its columns joined by "|", so version 1 with dirty 0 and a set
     * applied_at reads "1|<checksum>|0|1". A SQL NULL column appears as the text "null", because
     * StringBuilder appends a null String that way.
     */
    static List<String> rows(Connection c, String sql) throws SQLException {
        var result = new ArrayList<String>();
        try (var s = c.createStatement(); var r = s.executeQuery(sql)) {
            int n = r.getMetaData().getColumnCount();
            while (r.next()) {
                var row = new StringBuilder();
                for (int i = 1; i <= n; i++) row.append(i > 1 ? "|" : "").append(r.getString(i));
                result.add(row.toString());
            }
        }
        return result;
    }

    FoundationRequest request(UUID actor, String name, String slug, int x, long now) {
        // Every id except the actor is a fresh random UUID, and every chunk lies at z = -7 in the
        // overworld, so two requests with equal x ask for the same chunk. The description carries
        // accents, guillemets and a typographic apostrophe, which the round trip in the foundation
        // test must keep exactly.
        return new FoundationRequest(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), actor, name, slug, 0x2e8b57,
            "Une cité « verte » au bord de l’eau ; fondée en test.", new ChunkKey("minecraft:overworld", x, -7),
            UUID.randomUUID(), 5000L, now);
    }

    /** Reserves, pays (as the coordinator records it) and applies one foundation; returns the applied operation. */
    NationsOperations.Operation found(NationsDatabase db, FoundationRequest r, long now) throws Exception {
        // Each step receives the operation the previous step returned. The timestamps now, now + 1
        // and now + 2 show which step wrote a value, as the chunk later found claimed at now + 2
        // shows.
        var prepared = run(db, c -> FoundationRepository.reserve(c, r));
        var pending = run(db, c -> NationsOperations.advance(c, prepared, Status.PAYMENT_PENDING, null, r.civilization(), now));
        // The receipt "evo:test-" plus the operation id is what the applied operation and the
        // audit log are later expected to carry.
        var paid = run(db, c -> NationsOperations.advance(c, pending, Status.PAID, "evo:test-" + r.operation(), r.civilization(), now + 1));
        return run(db, c -> FoundationRepository.apply(c, r, paid, now + 2));
    }

    @Test void migrationsApplyOnAnEmptyDatabaseThenAreIdempotentAndGuarded() throws Exception {
        // ready() itself asserts READY, so this first start proves the migrations apply on an
        // empty schema.
        ready();
        List<NationsMigrations.Migration> versions = NationsMigrations.versions();
        // Exactly three migrations exist, numbered 1 to 3 in order.
        assertEquals(List.of(1, 2, 3), versions.stream().map(NationsMigrations.Migration::version).toList());
        List<String> history;
        try (Connection c = settings.open()) {
            assertEquals(TABLES, Set.copyOf(rows(c, "SELECT table_name FROM information_schema.tables WHERE table_schema=DATABASE()")));
            // DISTINCT over the engine column yields a single row, which shows every table uses
            // InnoDB.
            assertEquals(List.of("InnoDB"), rows(c, "SELECT DISTINCT engine FROM information_schema.tables WHERE table_schema=DATABASE()"));
            // dirty+0 turns the boolean into 0 or 1, and the IS NOT NULL test gives 1 when
            // applied_at is set.
            history = rows(c, "SELECT version,checksum,dirty+0,applied_at IS NOT NULL FROM cpn_schema_history ORDER BY version");
            assertEquals(versions.stream().map(m -> m.version() + "|" + m.checksum() + "|0|1").toList(), history);
            // The membership lock table holds exactly one row, with id 1.
            assertEquals(List.of("1"), rows(c, "SELECT id FROM cpn_membership_lock"));
        }

        ready();                                                        // a second start: nothing to apply
        try (Connection c = settings.open()) {
            NationsMigrations.apply(c);                                 // and a third, directly
            // After two more runs the history still equals the first snapshot, so no version was
            // re-applied or re-stamped, and the lock row is still single.
            assertEquals(history, rows(c, "SELECT version,checksum,dirty+0,applied_at IS NOT NULL FROM cpn_schema_history ORDER BY version"));
            assertEquals(List.of("1"), rows(c, "SELECT id FROM cpn_membership_lock"));

            // A version marked dirty makes apply refuse with a message starting "Schéma inconnu".
            try (var s = c.createStatement()) { s.executeUpdate("UPDATE cpn_schema_history SET dirty=TRUE WHERE version=3"); }
            var refused = assertThrows(SQLException.class, () -> NationsMigrations.apply(c));
            assertTrue(refused.getMessage().startsWith("Schéma inconnu"), refused.getMessage());
            try (var s = c.createStatement()) {
                // The dirty flag is cleared here, but a stored checksum that no longer matches
                // migration 2 must be refused as well.
                s.executeUpdate("UPDATE cpn_schema_history SET dirty=FALSE WHERE version=3");
                s.executeUpdate("UPDATE cpn_schema_history SET checksum=REPEAT('0',64) WHERE version=2");
            }
            assertThrows(SQLException.class, () -> NationsMigrations.apply(c));
        }
        // The altered checksum is still in place, so a normal start must end FAILED. The polling
        // is done inline because ready() asserts READY.
        NationsDatabase refused = NationsDatabase.start(settings, 8);
        started.add(refused);
        for (int i = 0; i < 300 && refused.state() == NationsDatabase.State.STARTING; i++) Thread.sleep(100);
        assertEquals(NationsDatabase.State.FAILED, refused.state());
    }

    @Test void aFoundationIsReservedOnceThenAppliedWithItsCitizenAndChunk() throws Exception {
        NationsDatabase db = ready();
        long now = System.currentTimeMillis();
        UUID founder = UUID.randomUUID();
        FoundationRequest r = request(founder, "Cité d’Émeraude", "emeraude", 3, now);

        // A first reservation gives a PREPARED operation carrying the request's fingerprint.
        var op = run(db, c -> FoundationRepository.reserve(c, r));
        assertEquals(Status.PREPARED, op.status());
        assertEquals(r.fingerprint(), op.fingerprint());
        // Reserving the same request again returns an equal operation instead of clashing with its
        // own name, slug and chunk.
        assertEquals(op, run(db, c -> FoundationRepository.reserve(c, r)));                       // replay
        assertEquals(r, run(db, c -> FoundationRepository.find(c, r.operation())).orElseThrow()); // exact round trip
        assertEquals(r, run(db, c -> FoundationRepository.pendingForActor(c, founder)).orElseThrow());

        // Another player asking for the same name (other accents), the same slug or the same chunk is refused (SQLState 23), with nothing kept.
        for (FoundationRequest clash : List.of(request(UUID.randomUUID(), "Cite d'Emeraude", "autre-slug", 4, now),
                request(UUID.randomUUID(), "Autre Nom", "emeraude", 5, now), request(UUID.randomUUID(), "Troisième", "troisieme", 3, now))) {
            // The clashes are a name equal up to accents and apostrophe style (at chunk x 4), the
            // same slug, and the same chunk x 3. run() unwraps the ExecutionException so
            // assertThrows sees the SQLException itself.
            var error = assertThrows(SQLException.class, () -> run(db, c -> FoundationRepository.reserve(c, clash)));
            assertTrue(error.getSQLState().startsWith("23"), error.getSQLState());
            assertTrue(run(db, c -> NationsOperations.find(c, clash.operation())).isEmpty());
        }
        // The same founder cannot hold two foundations at once.
        FoundationRequest second = request(founder, "Deuxième Ville", "deuxieme", 9, now);
        // Only the first two characters of the SQLState, its class, are compared.
        assertEquals("23", assertThrows(SQLException.class, () -> run(db, c -> FoundationRepository.reserve(c, second))).getSQLState().substring(0, 2));

        // r moves through PAYMENT_PENDING and PAID to APPLIED; the revision of 3 expected below
        // counts those three transitions.
        var applied = found(db, r, now);
        assertEquals(Status.APPLIED, applied.status());
        assertEquals(3, applied.revision());
        assertEquals("evo:test-" + r.operation(), applied.receipt());
        // Once the request is applied, it no longer counts as pending for its founder.
        assertTrue(run(db, c -> FoundationRepository.pendingForActor(c, founder)).isEmpty());
        var civilizations = run(db, c -> NationsRepository.list(c, null, 21));
        assertEquals(1, civilizations.size());
        var civ = civilizations.getFirst();
        // The listed civilization carries the request's id, name, slug, founder, colour and
        // description, at revision 0.
        assertEquals(List.of(r.civilization(), "Cité d’Émeraude", "emeraude", founder, 0x2e8b57, r.description(), 0L),
            List.of(civ.id(), civ.name(), civ.slug(), civ.founder(), civ.color(), civ.description(), civ.revision()));
        assertEquals(civ, run(db, c -> NationsRepository.forCitizen(c, founder)).orElseThrow());
        assertEquals(r.municipality(), run(db, c -> NationsRepository.citizenship(c, founder)).orElseThrow().municipality());
        // The founder's territory names the town after the civilization and holds only the founded
        // chunk, claimed at now + 2, the apply time.
        var territory = run(db, c -> TerritoryRepository.forCitizen(c, founder, null));
        assertEquals("Cité d’Émeraude", territory.town());
        assertEquals(List.of(new TerritoryRepository.Chunk(r.chunk(), r.team(), now + 2)), territory.chunks());
        // With the founded chunk passed as the last argument, the chunk list comes back empty.
        assertTrue(run(db, c -> TerritoryRepository.forCitizen(c, founder, r.chunk())).chunks().isEmpty());
        try (Connection c = settings.open()) {
            // There is one audit detail per transition, and the paid one names its receipt.
            assertEquals(List.of("PREPARED -> PAYMENT_PENDING", "PAYMENT_PENDING -> PAID; receipt=evo:test-" + r.operation(),
                "PAID -> APPLIED"), rows(c, "SELECT detail FROM cpn_audit_logs ORDER BY id"));
            // The reservation row remains after apply.
            assertEquals(List.of("1"), rows(c, "SELECT COUNT(*) FROM cpn_foundation_reservations"));
        }
        // Applying again at now + 3 returns an operation equal to the first result, its timestamps
        // included.
        assertEquals(applied, run(db, c -> FoundationRepository.apply(c, r, applied, now + 3)));  // replay of an applied one

        // A cancelled foundation releases its reservation: the name can be asked for again.
        FoundationRequest dropped = request(UUID.randomUUID(), "Ville Perdue", "perdue", 11, now);
        var prepared = run(db, c -> FoundationRepository.reserve(c, dropped));
        // Cancellation goes straight from PREPARED to CANCELLED, without any payment.
        var cancelled = run(db, c -> NationsOperations.advance(c, prepared, Status.CANCELLED, "evo:cancel", dropped.civilization(), now));
        // releaseClosed returns nothing, so the lambda returns null to fit the Query type.
        run(db, c -> { FoundationRepository.releaseClosed(c, dropped.operation()); return null; });
        assertEquals(Status.CANCELLED, cancelled.status());
        // This request has the same slug and chunk, and a name that differs only in case. It is
        // accepted only because the cancelled reservation was released.
        var again = request(UUID.randomUUID(), "Ville perdue", "perdue", 11, now);
        assertEquals(Status.PREPARED, run(db, c -> FoundationRepository.reserve(c, again)).status());
    }

    @Test void citizensAreInvitedAcceptedListedAndLeave() throws Exception {
        NationsDatabase db = ready();
        long now = System.currentTimeMillis();
        UUID mayor = UUID.randomUUID(), guest = UUID.randomUUID();
        FoundationRequest r = request(mayor, "Bourg-Lumière", "bourg", 1, now);
        // Founding makes the mayor the town's leader and a member since now + 2, the apply time.
        found(db, r, now);

        UUID invite = UUID.randomUUID();
        assertTrue(run(db, c -> CitizenshipRepository.invite(c, invite, mayor, guest, now + 10)).startsWith("Invitation envoyée"));
        // Sending the same invitation id again is reported as already recorded, not as a second
        // invitation.
        assertEquals("Invitation déjà enregistrée.", run(db, c -> CitizenshipRepository.invite(c, invite, mayor, guest, now + 11)));
        var inbox = run(db, c -> CitizenshipRepository.overview(c, guest, now + 12)).inbox();
        // The invitation expires INVITATION_LIFETIME after the first send at now + 10, not after
        // the replay at now + 11.
        assertEquals(List.of(new CitizenshipRepository.Invitation(invite, r.municipality(), "Bourg-Lumière", guest,
            now + 10 + CitizenshipRepository.INVITATION_LIFETIME)), inbox);
        // The mayor sees the same invitation in his outbox.
        assertEquals(inbox, run(db, c -> CitizenshipRepository.overview(c, mayor, now + 12)).outbox());

        UUID accept = UUID.randomUUID();
        assertTrue(run(db, c -> CitizenshipRepository.respond(c, accept, guest, invite, true, now + 20)).startsWith("Bienvenue à Bourg-Lumière"));
        // Accepting at now + 20 makes the guest a citizen of the mayor's municipality, with both
        // timestamps at now + 20.
        assertEquals(new NationsRepository.Citizenship(guest, r.municipality(), now + 20, now + 20),
            run(db, c -> NationsRepository.citizenship(c, guest)).orElseThrow());
        var town = run(db, c -> CitizenshipRepository.overview(c, mayor, now + 21, null));
        var expected = new ArrayList<>(List.of(new CitizenshipRepository.Member(mayor, now + 2, true),
            new CitizenshipRepository.Member(guest, now + 20, false)));
        // Members are compared sorted by the text of their UUIDs; only the mayor carries the true
        // flag.
        expected.sort(java.util.Comparator.comparing(m -> m.player().toString()));
        assertEquals(expected, town.members());
        // The accepted invitation no longer appears in the mayor's outbox.
        assertTrue(town.outbox().isEmpty());
        // The IllegalArgumentException is thrown inside the query and rethrown as-is by run().
        var refused = assertThrows(IllegalArgumentException.class,
            () -> run(db, c -> CitizenshipRepository.remove(c, UUID.randomUUID(), mayor, mayor, false, now + 30)));
        assertTrue(refused.getMessage().startsWith("Le dirigeant doit transmettre"));

        UUID leave = UUID.randomUUID();
        // The guest removes himself, acting as both the actor and the target.
        assertTrue(run(db, c -> CitizenshipRepository.remove(c, leave, guest, guest, false, now + 40)).startsWith("Citoyenneté retirée"));
        assertTrue(run(db, c -> NationsRepository.citizenship(c, guest)).isEmpty());
        try (Connection c = settings.open()) {
            // Events appear in time order: INVITE and LEAVE target the guest, ACCEPT targets the
            // invitation id, and the replayed invite added no event.
            assertEquals(List.of(invite + "|INVITE|" + guest, accept + "|ACCEPT|" + invite, leave + "|LEAVE|" + guest),
                rows(c, "SELECT id,action,target_uuid FROM cpn_membership_events ORDER BY occurred_at"));
            // There is a single invitation row, now ACCEPTED and still stamped with the first send
            // time, now + 10.
            assertEquals(List.of("ACCEPTED|" + (now + 10)), rows(c, "SELECT status,created_at FROM cpn_invitations"));
        }
    }
}
