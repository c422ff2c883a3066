/*
 * Brings the database schema up to date with a fixed, ordered list of bundled SQL scripts. Each
 * script is loaded from the classpath, hashed with SHA-256 and split into statements. apply holds
 * a named server lock and checks the recorded history row by row against the list. It then runs
 * only the scripts past the last recorded one, marking each dirty before and clean after. A
 * checksum mismatch, an unknown version or a dirty row stops the run.
 */
package be.dalbevo.copainmods.nations.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/** Forward-only versioned schema management with dirty-migration refusal. */
public final class NationsMigrations {
    public record Migration(int version, String checksum, List<String> statements) {
        public Migration {
            // The checksum must be 64 lowercase hex characters, the form load produces.
            if (version < 1 || checksum == null || !checksum.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Migration invalide.");
            }
            statements = List.copyOf(statements);
            if (statements.isEmpty()) throw new IllegalArgumentException("Migration vide.");
        }
    }

    /**
     * Server-wide lock name, shared by every process migrating the same database.
     */
    private static final String LOCK = "copainmods:nations:schema";

    private NationsMigrations() {}

    /** Loads the V001 payload and computes the checksum stored in SQL history. */
    public static Migration foundation() throws IOException {
        return load(1, "V001__foundations.sql");
    }

    /**
     * List position must follow version order, because apply compares history rows with this list
     * index by index.
     */
    public static List<Migration> versions() throws IOException {
        return List.of(foundation(),
            load(2, "V002__foundation_requests.sql"),
            load(3, "V003__citizenship.sql"));
    }

    private static Migration load(int version, String filename) throws IOException {
        String resource = "/data/copainmods/nations/migrations/" + filename;
        try (InputStream in = NationsMigrations.class.getResourceAsStream(resource)) {
            if (in == null) throw new IOException("Migration absente : " + resource);
            byte[] bytes = in.readAllBytes();
            try {
                // The hash covers the raw file bytes, so any edit to a script, even whitespace,
                // changes its checksum and blocks later starts.
                String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                // Splits on every semicolon, then strips each piece and drops the blank ones.
                String[] statements = new String(bytes, StandardCharsets.UTF_8).split(";");
                return new Migration(version, checksum, Arrays.stream(statements)
                    .map(String::strip).filter(s -> !s.isEmpty()).toList());
            } catch (NoSuchAlgorithmException ex) { throw new AssertionError(ex); }
        }
    }

    public static void apply(Connection connection) throws java.sql.SQLException, IOException {
        Objects.requireNonNull(connection);
        // With autocommit, the dirty marker is stored before the script's statements run, so an
        // interrupted run leaves a dirty row that the next start refuses.
        if (!connection.getAutoCommit()) throw new java.sql.SQLException("Une connexion dédiée en autocommit est requise.");
        List<Migration> migrations = versions();
        try (PreparedStatement lock = connection.prepareStatement("SELECT GET_LOCK(?, 10)")) {
            lock.setString(1, LOCK);
            try (var result = lock.executeQuery()) {
                // GET_LOCK gives 1 on success; a 0 after the 10 s wait or a NULL on error both
                // stop the migration.
                if (!result.next() || result.getInt(1) != 1 || result.wasNull())
                    throw new java.sql.SQLException("Verrou de migration indisponible.");
            }
        }
        try {
            execute(connection, "CREATE TABLE IF NOT EXISTS cpn_schema_history ("
                + "version INT PRIMARY KEY, checksum CHAR(64) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,"
                + " dirty BOOLEAN NOT NULL, applied_at BIGINT NULL) ENGINE=InnoDB");
            int present = 0;
            try (var query = connection.createStatement();
                 var history = query.executeQuery(
                     "SELECT version, checksum, dirty FROM cpn_schema_history ORDER BY version")) {
                // For example, clean matching rows 1 and 2 give present = 2, so only version 3
                // runs; a fourth row or a dirty row 2 throws instead.
                while (history.next()) {
                    if (present >= migrations.size() || history.getInt(1) != migrations.get(present).version()
                        || !history.getString(2).equals(migrations.get(present).checksum()) || history.getBoolean(3)) {
                        throw new java.sql.SQLException("Schéma inconnu, modifié ou migration interrompue : restauration et inspection requises.");
                    }
                    present++;
                }
            }
            // Only the scripts past the verified history run, in list order, each finished before
            // the next starts.
            for (Migration migration : migrations.subList(present, migrations.size())) {
                try (PreparedStatement start = connection.prepareStatement(
                    "INSERT INTO cpn_schema_history(version, checksum, dirty) VALUES (?, ?, TRUE)")) {
                    start.setInt(1, migration.version()); start.setString(2, migration.checksum()); start.executeUpdate();
                }
                for (String statement : migration.statements()) execute(connection, statement);
                try (PreparedStatement complete = connection.prepareStatement(
                    "UPDATE cpn_schema_history SET dirty=FALSE, applied_at=? WHERE version=? AND checksum=? AND dirty=TRUE")) {
                    complete.setLong(1, System.currentTimeMillis());
                    complete.setInt(2, migration.version()); complete.setString(3, migration.checksum());
                    if (complete.executeUpdate() != 1) throw new java.sql.SQLException("Finalisation de migration non confirmée.");
                }
            }
        } finally {
            // Released in finally, so a failed migration does not keep the lock while the
            // connection stays open.
            try (PreparedStatement release = connection.prepareStatement("SELECT RELEASE_LOCK(?)")) {
                release.setString(1, LOCK); release.execute();
            }
        }
    }

    private static void execute(Connection connection, String sql) throws java.sql.SQLException {
        try (var statement = connection.createStatement()) { statement.execute(sql); }
    }
}
