/*
 * Builds MariaDB connections for the nations worker from six checked values, which fromEnvironment
 * reads from COPAINNATIONS_DB_* entries. Each open call makes a new connection with fixed timeouts
 * and session limits.
 */
package be.dalbevo.copainmods.nations.persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.mariadb.jdbc.Driver;

/** Validated MariaDB JDBC settings for the nations worker; toString() hides the secrets. */
public final class NationsDatabaseSettings implements NationsSqlWorker.Connections {
    private final String host;
    private final int port;
    private final String database;
    private final String user;
    private final String password;
    private final String sslMode;

    public NationsDatabaseSettings(String host, int port, String database, String user,
                                   String password, String sslMode) {
        // open pastes host and database into the JDBC URL, so their patterns admit no ':', '/' or
        // '?'. host allows letters, digits, dots and hyphens up to 253 characters; database allows
        // letters, digits and underscores up to 64. sslMode must be exactly verify-full or
        // disable.
        if (host == null || !host.matches("[A-Za-z0-9.-]{1,253}") || port < 1 || port > 65_535
            || database == null || !database.matches("[A-Za-z0-9_]{1,64}")
            || user == null || user.isBlank() || password == null || password.isBlank()
            || !("verify-full".equals(sslMode) || "disable".equals(sslMode))) {
            throw new IllegalArgumentException("Paramètres MariaDB absents ou invalides.");
        }
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
        this.sslMode = sslMode;
    }

    public static NationsDatabaseSettings fromEnvironment(Map<String, String> env) {
        int port;
        // A non-numeric port raises the same IllegalArgumentException type as other bad settings;
        // an out-of-range number is caught by the constructor.
        try { port = Integer.parseInt(env.getOrDefault("COPAINNATIONS_DB_PORT", "3306")); }
        catch (NumberFormatException ex) { throw new IllegalArgumentException("Port MariaDB invalide."); }
        // Name, user and password have no default, so a missing entry arrives as null and the
        // constructor refuses it. host defaults to localhost and TLS to verify-full.
        return new NationsDatabaseSettings(env.getOrDefault("COPAINNATIONS_DB_HOST", "localhost"), port,
            env.get("COPAINNATIONS_DB_NAME"), env.get("COPAINNATIONS_DB_USER"),
            env.get("COPAINNATIONS_DB_PASSWORD"), env.getOrDefault("COPAINNATIONS_DB_TLS", "verify-full"));
    }

    @Override
    public Connection open() throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        // Timeouts are in milliseconds: 5 s to connect and 15 s per socket read.
        properties.setProperty("connectTimeout", "5000");
        properties.setProperty("socketTimeout", "15000");
        properties.setProperty("sslMode", sslMode);
        properties.setProperty("allowLocalInfile", "false");
        properties.setProperty("transactionReplay", "false");
        // Sets server-side limits for each session: 5 s waiting for a row lock and 10 s per
        // statement.
        properties.setProperty("sessionVariables", "innodb_lock_wait_timeout=5,max_statement_time=10");
        return new Driver().connect("jdbc:mariadb://" + host + ":" + port + "/" + database, properties);
    }

    @Override
    public String toString() { return "NationsDatabaseSettings[redacted]"; }
}
