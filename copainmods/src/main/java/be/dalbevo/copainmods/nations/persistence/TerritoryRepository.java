/*
 * Lists the territory chunks of the town a player belongs to, 20 at a time. It first resolves the
 * player's municipality, then reads that town's chunks ordered by dimension, chunk_x and chunk_z.
 * The key after which to continue is the cursor.
 */
package be.dalbevo.copainmods.nations.persistence;

import be.dalbevo.copainmods.territories.ChunkKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Cursor-paged reads of the territory chunks of a citizen's town. */
public final class TerritoryRepository {
    public record Chunk(ChunkKey key, UUID team, long registeredAt) {}
    public record Page(String town, List<Chunk> chunks, boolean more) {}
    private TerritoryRepository() {}
    /**
     * A player with no citizenship gets an IllegalArgumentException carrying a message meant for
     * display.
     */
    public static Page forCitizen(Connection c, UUID actor, ChunkKey after) throws SQLException {
        UUID town; String name;
        try(PreparedStatement q=c.prepareStatement("SELECT m.id,m.name FROM cpn_municipalities m JOIN cpn_citizenships s ON s.municipality_id=m.id WHERE s.player_uuid=?")) {
            q.setString(1,actor.toString());
            try(ResultSet r=q.executeQuery()) {
                if(!r.next()) throw new IllegalArgumentException("Rejoins ou fonde une ville pour consulter ses territoires.");
                town=UUID.fromString(r.getString(1));name=r.getString(2);
            }
        }
        // Keyset condition on (dimension, chunk_x, chunk_z) matching the ORDER BY. With after =
        // (d, 5, 3) it keeps a greater dimension, or d with x > 5, or d with x = 5 and z > 3.
        String cursor=after==null?"":" AND (dimension>? OR (dimension=? AND chunk_x>?) OR (dimension=? AND chunk_x=? AND chunk_z>?))";
        ArrayList<Chunk> chunks=new ArrayList<>();
        try(PreparedStatement q=c.prepareStatement("SELECT dimension,chunk_x,chunk_z,protection_team_uuid,claimed_at FROM cpn_territory_chunks WHERE municipality_id=?"+cursor+" ORDER BY dimension,chunk_x,chunk_z LIMIT 21")) {
            q.setString(1,town.toString());
            // Parameters 2 to 7 feed the cursor clause and are bound only when it was appended.
            if(after!=null){q.setString(2,after.dimension());q.setString(3,after.dimension());q.setInt(4,after.x());q.setString(5,after.dimension());q.setInt(6,after.x());q.setInt(7,after.z());}
            try(ResultSet r=q.executeQuery()) { while(r.next()) chunks.add(new Chunk(new ChunkKey(r.getString(1),r.getInt(2),r.getInt(3)),UUID.fromString(r.getString(4)),r.getLong(5))); }
        }
        // One extra row is fetched to tell whether another page follows.
        return new Page(name,List.copyOf(chunks.stream().limit(20).toList()),chunks.size()>20);
    }
}
