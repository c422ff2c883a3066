/*
 * Reads civilizations and citizenships without writing anything. Lookups return an Optional of the
 * first matching row, and list pages through civilizations by ascending id. Every civilization
 * query selects the same nine columns in the order read expects, so read can build the record from
 * any of them.
 */
package be.dalbevo.copainmods.nations.persistence;

import be.dalbevo.copainmods.nations.CivilizationTier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** SQL reads with cursors; no operation returns an unpaged collection. */
public final class NationsRepository {
    public record Civilization(UUID id, String name, String slug, UUID founder, CivilizationTier tier,
            int color, String description, long foundedAt, long revision) {}
    public record Citizenship(UUID player, UUID municipality, long joinedAt, long lastActiveAt) {}

    /**
     * The column order must match the indices used in read.
     */
    private static final String FIELDS =
            "id,name,public_slug,founder_uuid,tier,color_rgb,description,founded_at,revision";

    private NationsRepository() {}

    public static Optional<Civilization> find(Connection connection, UUID id) throws SQLException {
        try(PreparedStatement query = connection.prepareStatement("SELECT " + FIELDS + " FROM cpn_civilizations WHERE id=?")) {
            query.setString(1, Objects.requireNonNull(id).toString());
            try(ResultSet rows = query.executeQuery()) { return rows.next() ? Optional.of(read(rows)) : Optional.empty(); }
        }
    }

    /**
     * Keyset paging: pass the last id of the previous page as after. limit must be between 1 and
     * 100, and the returned list is an unmodifiable copy.
     */
    public static List<Civilization> list(Connection connection, UUID after, int limit) throws SQLException {
        if(limit < 1 || limit > 100) throw new IllegalArgumentException("Page SQL invalide.");
        ArrayList<Civilization> result = new ArrayList<>();
        try(PreparedStatement query = connection.prepareStatement("SELECT " + FIELDS + " FROM cpn_civilizations WHERE id>? ORDER BY id LIMIT ?")) {
            query.setString(1, after == null ? "" : after.toString());
            query.setInt(2, limit);
            try(ResultSet rows = query.executeQuery()) { while(rows.next()) result.add(read(rows)); }
        }
        return List.copyOf(result);
    }

    public static Optional<Citizenship> citizenship(Connection connection, UUID player) throws SQLException {
        // The returned record reuses the player argument, and only municipality_id and the two
        // timestamps come from the row.
        try(PreparedStatement query = connection.prepareStatement("SELECT municipality_id,joined_at,last_active_at FROM cpn_citizenships WHERE player_uuid=?")) {
            query.setString(1, Objects.requireNonNull(player).toString());
            try(ResultSet rows = query.executeQuery()) {
                return rows.next() ? Optional.of(new Citizenship(player, UUID.fromString(rows.getString(1)),
                        rows.getLong(2), rows.getLong(3))) : Optional.empty();
            }
        }
    }

    /** Civilization of the municipality the player is a citizen of. */
    public static Optional<Civilization> forCitizen(Connection c, UUID player) throws SQLException {
        // Follows citizenship to municipality to civilization. The aliased column list repeats
        // FIELDS in the same order so read applies unchanged.
        try(PreparedStatement q = c.prepareStatement("SELECT c.id,c.name,c.public_slug,c.founder_uuid,c.tier," +
                "c.color_rgb,c.description,c.founded_at,c.revision FROM cpn_civilizations c " +
                "JOIN cpn_municipalities m ON m.civilization_id=c.id JOIN cpn_citizenships s " +
                "ON s.municipality_id=m.id WHERE s.player_uuid=?")) {
            q.setString(1, player.toString());
            try(ResultSet rows=q.executeQuery()) { return rows.next()?Optional.of(read(rows)):Optional.empty(); }
        }
    }

    /**
     * A malformed UUID or an unknown tier name becomes an SQLException.
     */
    private static Civilization read(ResultSet rows) throws SQLException {
        try {
            return new Civilization(UUID.fromString(rows.getString(1)), rows.getString(2), rows.getString(3),
                    UUID.fromString(rows.getString(4)), CivilizationTier.valueOf(rows.getString(5)),
                    rows.getInt(6), rows.getString(7), rows.getLong(8), rows.getLong(9));
        } catch(IllegalArgumentException ex) { throw new SQLException("Civilisation persistée invalide.", ex); }
    }
}
