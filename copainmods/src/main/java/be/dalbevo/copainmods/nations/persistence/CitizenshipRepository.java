/*
 * Keeps town citizenships and town invitations in SQL tables through static methods that each take
 * a JDBC connection. The four changing operations (invite, respond, remove, revoke) run their work
 * as a callback passed to NationsTransactions.execute. Each first locks the single row of
 * cpn_membership_lock, so these changes run one at a time. Each then looks up its operation id in
 * cpn_membership_events, so a repeated call with the same parameters returns early instead of
 * acting twice, and each ends by writing an event under that id. overview only reads: it pages a
 * town's citizens and lists live invitations sent to the actor and, for a mayor, sent by the town.
 */
package be.dalbevo.copainmods.nations.persistence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Holds only static members; the private constructor stops instances from being made.
 */
public final class CitizenshipRepository {
    public record Town(UUID id, String name, UUID mayor) {}
    /**
     * name is the town name, read through the join on cpn_municipalities; expiresAt uses the same
     * clock as the now arguments.
     */
    public record Invitation(UUID id, UUID town, String name, UUID player, long expiresAt) {}
    /**
     * mayor is worked out in Java by comparing player with the town's mayor, not read from a
     * column.
     */
    public record Member(UUID player, long joinedAt, boolean mayor) {}
    /**
     * more is true when at least one more member follows this page; outbox is empty unless the
     * actor is the town's mayor.
     */
    public record Overview(Town town, List<Member> members, boolean more, List<Invitation> inbox, List<Invitation> outbox) {}

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    public static final long INVITATION_LIFETIME = 604_800_000L;

    private CitizenshipRepository() {}

    /**
     * Reads the first page of members, with no cursor.
     */
    public static Overview overview(Connection c, UUID actor, long now) throws SQLException {
        return overview(c, actor, now, null);
    }

    /**
     * Keyset paging: after is the last player UUID of the previous page, and rows whose
     * player_uuid sorts after it are read. With no town, members is empty, more is false and
     * outbox is empty, but inbox is still loaded.
     */
    public static Overview overview(Connection c, UUID actor, long now, UUID after) throws SQLException {
        Town town = townForCitizen(c, actor).orElse(null);
        var members = new ArrayList<Member>();
        if (town != null) {
            // One row more than the page size tells whether another page follows.
            try (var q = c.prepareStatement(
                    "SELECT player_uuid,joined_at FROM cpn_citizenships WHERE municipality_id=? " +
                            "AND player_uuid>? ORDER BY player_uuid LIMIT 21")) {
                q.setString(1, town.id().toString());
                // A null cursor is bound as an empty string rather than SQL NULL, because
                // player_uuid>NULL would match no row.
                q.setString(2, after == null ? "" : after.toString());
                try (var r = q.executeQuery()) {
                    while (r.next()) {
                        UUID id = UUID.fromString(r.getString(1));
                        members.add(new Member(id, r.getLong(2), id.equals(town.mayor())));
                    }
                }
            }
        }
        // Up to 21 rows are read and 20 kept. For example, 21 rows give 20 members and more=true,
        // while exactly 20 rows give more=false.
        return new Overview(town, List.copyOf(members.stream().limit(20).toList()),
                members.size() > 20,
                invitations(c, "i.player_uuid", actor, now),
                town != null && town.mayor().equals(actor)
                        ? invitations(c, "i.municipality_id", town.id(), now)
                        : List.of());
    }

    /**
     * column is pasted into the SQL text, and the callers here pass only "i.player_uuid" or
     * "i.municipality_id"; the id is bound. Returns at most 64 INVITED rows with expires_at after
     * now, soonest expiry first, with ties broken by id. Expired rows are left out even though
     * their status stays INVITED.
     */
    private static List<Invitation> invitations(Connection c, String column, UUID id, long now)
            throws SQLException {
        var result = new ArrayList<Invitation>();
        try (var q = c.prepareStatement(
                "SELECT i.id,i.municipality_id,m.name,i.player_uuid,i.expires_at FROM cpn_invitations i " +
                        "JOIN cpn_municipalities m ON m.id=i.municipality_id WHERE " + column +
                        "=? AND i.status='INVITED' AND i.expires_at>? ORDER BY i.expires_at,i.id LIMIT 64")) {
            q.setString(1, id.toString());
            q.setLong(2, now);
            try (var r = q.executeQuery()) {
                while (r.next()) result.add(new Invitation(UUID.fromString(r.getString(1)),
                        UUID.fromString(r.getString(2)), r.getString(3), UUID.fromString(r.getString(4)), r.getLong(5)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * The self-invite check runs before any transaction or lock is taken.
     */
    public static String invite(Connection connection, UUID operation, UUID actor, UUID target,
                                long now) throws Exception {
        if (actor.equals(target)) throw new IllegalArgumentException(
                "Tu ne peux pas t’inviter toi-même.");
        return NationsTransactions.execute(connection, c -> {
            // The lock comes before the replay check, so two calls with the same operation id
            // cannot both find no event and both insert.
            lock(c);
            // A replay returns the success text without running the checks below again.
            if (replayed(c, operation, actor, "INVITE", target)) return "Invitation déjà enregistrée.";
            // Throws unless the actor is the mayor, and locks the town row through town().
            Town town = mayor(c, actor);
            if (townForCitizen(c, target).isPresent()) throw new IllegalArgumentException(
                    "Ce joueur est déjà citoyen d’une ville.");
            var outgoing = invitations(c, "i.municipality_id", town.id(), now);
            // A duplicate returns a message instead of throwing, and writes no event, so a retry
            // with the same operation id runs all these checks again.
            if (outgoing.stream().anyMatch(i -> i.player().equals(target))) return
                    "Ce joueur possède déjà une invitation valide.";
            // Both counts include only unexpired INVITED rows, so expired invitations free up
            // places. The query cap of 64 is above 16, so the test still sees every row it needs.
            if (outgoing.size() >= 16 || invitations(c, "i.player_uuid", target, now).size() >= 16)
                throw new IllegalArgumentException("Limite de 16 invitations actives atteinte.");
            // The operation id becomes the invitation id; the columns are id, town, inviter,
            // invited player, creation time, expiry, status.
            try (var q = c.prepareStatement("INSERT INTO cpn_invitations VALUES(?,?,?,?,?,?,'INVITED')")) {
                q.setString(1, operation.toString());
                q.setString(2, town.id().toString());
                q.setString(3, actor.toString());
                q.setString(4, target.toString());
                q.setLong(5, now);
                // addExact throws ArithmeticException on overflow instead of wrapping to a
                // negative expiry.
                q.setLong(6, Math.addExact(now, INVITATION_LIFETIME));
                q.executeUpdate();
            }
            event(c, operation, actor, "INVITE", target, town.id(), now);
            return "Invitation envoyée pour sept jours. Le joueur doit l’accepter dans Citoyens.";
        });
    }

    public static String respond(Connection connection, UUID operation, UUID actor, UUID invitation,
                                 boolean accept, long now) throws Exception {
        return NationsTransactions.execute(connection, c -> {
            lock(c);
            String action = accept ? "ACCEPT" : "DECLINE";
            if (replayed(c, operation, actor, action, invitation)) return "Réponse déjà enregistrée.";
            UUID town, inviter, target; long expiry; String status;
            try (var q = c.prepareStatement("SELECT municipality_id,inviter_uuid,player_uuid,"
                    + "expires_at,status FROM cpn_invitations WHERE id=? FOR UPDATE")) {
                q.setString(1, invitation.toString());
                try (var r = q.executeQuery()) {
                    if (!r.next()) throw new IllegalArgumentException("Invitation inconnue.");
                    town = UUID.fromString(r.getString(1));
                    inviter = UUID.fromString(r.getString(2));
                    target = UUID.fromString(r.getString(3));
                    expiry = r.getLong(4);
                    status = r.getString(5);
                }
            }
            if (!target.equals(actor))
                throw new IllegalArgumentException("Cette invitation ne t’est pas destinée.");
            // expiry <= now counts as expired, which matches the expires_at>now filter in
            // invitations.
            if (!status.equals("INVITED") || expiry <= now) throw new IllegalArgumentException(
                    "Invitation expirée ou déjà traitée. Actualise la liste.");
            // Throws if the town no longer exists. An invitation is void once the mayor who sent
            // it is no longer the mayor.
            Town current = town(c, town);
            if (!current.mayor().equals(inviter)) throw new IllegalArgumentException(
                    "Le dirigeant a changé : demande une nouvelle invitation.");
            // Joining needs no current citizenship, no pending foundation reservation and no row
            // in cpn_leaderships; declining skips all three checks.
            if (accept) {
                if (townForCitizen(c, actor).isPresent()) throw new IllegalArgumentException(
                        "Quitte d’abord ta ville actuelle.");
                try (var q = c.prepareStatement(
                        "SELECT actor_uuid FROM cpn_foundation_reservations WHERE actor_uuid=?")) {
                    q.setString(1, actor.toString());
                    try (var r = q.executeQuery()) {
                        if (r.next()) throw new IllegalArgumentException(
                                "Termine ou annule d’abord ta fondation en cours.");
                    }
                }
                try (var q = c.prepareStatement(
                        "SELECT player_uuid FROM cpn_leaderships WHERE player_uuid=?")) {
                    q.setString(1, actor.toString());
                    try (var r = q.executeQuery()) {
                        if (r.next()) throw new IllegalArgumentException(
                                "Un dirigeant ne peut pas rejoindre une autre ville.");
                    }
                }
                // now is written twice, into the third and fourth columns of the citizenship row.
                try (var q = c.prepareStatement("INSERT INTO cpn_citizenships VALUES(?,?,?,?)")) {
                    q.setString(1, actor.toString());
                    q.setString(2, town.toString());
                    q.setLong(3, now);
                    q.setLong(4, now);
                    q.executeUpdate();
                }
                // The player's other pending invitations are revoked; this one is excluded by id
                // and set to ACCEPTED just below.
                try (var q = c.prepareStatement("UPDATE cpn_invitations SET status='REVOKED' WHERE "
                        + "player_uuid=? AND status='INVITED' AND id<>?")) {
                    q.setString(1, actor.toString());
                    q.setString(2, invitation.toString());
                    q.executeUpdate();
                }
            }
            // Runs for both answers, so a declined invitation also leaves the INVITED state.
            try (var q = c.prepareStatement("UPDATE cpn_invitations SET status=? WHERE id=?")) {
                q.setString(1, accept ? "ACCEPTED" : "DECLINED");
                q.setString(2, invitation.toString());
                q.executeUpdate();
            }
            // The invitation id is the event target, the same value replayed compares for this
            // action.
            event(c, operation, actor, action, invitation, town, now);
            return accept ? "Bienvenue à " + current.name()
                    + ". Les accès aux terrains restent gérés par FTB Teams."
                    : "Invitation refusée.";
        });
    }

    public static String remove(Connection connection, UUID operation, UUID actor, UUID target,
                                boolean expel, long now) throws Exception {
        // A voluntary leave is allowed only when actor and target are the same player; an
        // expulsion is checked against the mayor inside the transaction.
        if (!expel && !actor.equals(target)) throw new IllegalArgumentException("Départ non autorisé.");
        return NationsTransactions.execute(connection, c -> {
            lock(c);
            String action = expel ? "EXPEL" : "LEAVE";
            if (replayed(c, operation, actor, action, target)) return "Départ déjà enregistré.";
            Town town = townForCitizen(c, target).orElseThrow(
                    () -> new IllegalArgumentException("Ce joueur n’est pas citoyen."));
            if (expel && !town.mayor().equals(actor)) throw new IllegalArgumentException(
                    "Seul le dirigeant de cette ville peut expulser un citoyen.");
            // The mayor can neither leave nor be expelled; the mandate has to pass to someone else
            // first.
            if (town.mayor().equals(target)) throw new IllegalArgumentException(
                    "Le dirigeant doit transmettre son mandat avant de quitter la ville.");
            try (var q = c.prepareStatement(
                    "SELECT player_uuid FROM cpn_leaderships WHERE player_uuid=?")) {
                q.setString(1, target.toString());
                try (var r = q.executeQuery()) {
                    if (r.next()) throw new IllegalArgumentException(
                            "Un dirigeant principal ne peut pas être retiré ainsi.");
                }
            }
            try (var q = c.prepareStatement(
                    "DELETE FROM cpn_citizenships WHERE player_uuid=? AND municipality_id=?")) {
                q.setString(1, target.toString());
                q.setString(2, town.id().toString());
                // Exactly one row must be deleted; any other count raises SQLException.
                if (q.executeUpdate() != 1) throw new SQLException("Citoyenneté modifiée pendant le départ.");
            }
            // Pending invitations from this town to the departing player are revoked as well.
            try (var q = c.prepareStatement("UPDATE cpn_invitations SET status='REVOKED' WHERE "
                    + "municipality_id=? AND player_uuid=? AND status='INVITED'")) {
                q.setString(1, town.id().toString());
                q.setString(2, target.toString());
                q.executeUpdate();
            }
            event(c, operation, actor, action, target, town.id(), now);
            return "Citoyenneté retirée. Biens et accès FTB conservés ; les accès se gèrent " +
                    "séparément dans FTB Teams.";
        });
    }

    /**
     * Only the mayor can revoke, and only the town's own INVITED invitations. There is no expiry
     * test here, so an expired invitation that is still INVITED can be revoked too.
     */
    public static String revoke(Connection connection, UUID operation, UUID actor, UUID invitation,
                                long now) throws Exception {
        return NationsTransactions.execute(connection, c -> {
            lock(c);
            if (replayed(c, operation, actor, "REVOKE", invitation)) return "Invitation déjà révoquée.";
            Town town = mayor(c, actor);
            // The invitation must belong to the mayor's town and still be INVITED, so a second
            // revoke with a new operation id updates zero rows and throws.
            try (var q = c.prepareStatement("UPDATE cpn_invitations SET status='REVOKED' WHERE id=? "
                    + "AND municipality_id=? AND status='INVITED'")) {
                q.setString(1, invitation.toString());
                q.setString(2, town.id().toString());
                if (q.executeUpdate() != 1) throw new IllegalArgumentException(
                        "Invitation inconnue ou déjà traitée.");
            }
            event(c, operation, actor, "REVOKE", invitation, town.id(), now);
            return "Invitation révoquée.";
        });
    }

    /**
     * Returns the first matching row only, and returns empty when the player has no citizenship
     * row.
     */
    private static Optional<Town> townForCitizen(Connection c, UUID actor) throws SQLException {
        try (var q = c.prepareStatement("SELECT m.id,m.name,m.mayor_uuid FROM cpn_municipalities m "
                + "JOIN cpn_citizenships s ON s.municipality_id=m.id WHERE s.player_uuid=?")) {
            q.setString(1, actor.toString());
            try (var r = q.executeQuery()) {
                return r.next() ? Optional.of(readTown(r)) : Optional.empty();
            }
        }
    }

    /**
     * Locks the town row with FOR UPDATE and throws for an unknown id.
     */
    private static Town town(Connection c, UUID id) throws SQLException {
        try (var q = c.prepareStatement(
                "SELECT id,name,mayor_uuid FROM cpn_municipalities WHERE id=? FOR UPDATE")) {
            q.setString(1, id.toString());
            try (var r = q.executeQuery()) {
                if (!r.next()) throw new IllegalArgumentException("Ville inconnue.");
                return readTown(r);
            }
        }
    }

    private static Town mayor(Connection c, UUID actor) throws SQLException {
        Town t = townForCitizen(c, actor).orElseThrow(
                () -> new IllegalArgumentException("Tu n’appartiens à aucune ville."));
        // The town is read again under FOR UPDATE, and the mayor is checked on that locked row
        // rather than on the unlocked join result.
        t = town(c, t.id()); if (!t.mayor().equals(actor)) throw new IllegalArgumentException(
                "Action réservée au dirigeant de la ville.");
        return t;
    }

    /**
     * Expects columns in the order id, name, mayor.
     */
    private static Town readTown(ResultSet r) throws SQLException {
        return new Town(UUID.fromString(r.getString(1)), r.getString(2),
                UUID.fromString(r.getString(3)));
    }

    /**
     * Package-visible. Row id=1 must exist in cpn_membership_lock, and its lock lasts until the
     * surrounding transaction ends.
     */
    static void lock(Connection c) throws SQLException {
        try (var q = c.createStatement();
             var r = q.executeQuery("SELECT id FROM cpn_membership_lock WHERE id=1 FOR UPDATE")) {
            if (!r.next()) throw new SQLException("Verrou citoyenneté absent.");
        }
    }

    /**
     * Returns true only when the id was already used with the same actor, action and target. The
     * same id with any other parameters throws, and an unused id returns false.
     */
    private static boolean replayed(Connection c, UUID id, UUID actor, String action,
                                    UUID target) throws SQLException {
        try (var q = c.prepareStatement(
                "SELECT actor_uuid,action,target_uuid FROM cpn_membership_events WHERE id=?")) {
            q.setString(1, id.toString());
            try (var r = q.executeQuery()) {
                if (!r.next()) return false;
                if (!r.getString(1).equals(actor.toString()) || !r.getString(2).equals(action)
                        || !r.getString(3).equals(target.toString())) throw new IllegalArgumentException(
                        "Référence d’opération réutilisée avec des paramètres différents.");
                return true;
            }
        }
    }

    /**
     * Column order is operation id, actor, action, target, town, time; the id is what replayed
     * looks up later.
     */
    private static void event(Connection c, UUID id, UUID actor, String action, UUID target,
                              UUID town, long now) throws SQLException {
        try (var q = c.prepareStatement("INSERT INTO cpn_membership_events VALUES(?,?,?,?,?,?)")) {
            q.setString(1, id.toString());
            q.setString(2, actor.toString());
            q.setString(3, action);
            q.setString(4, target.toString());
            q.setString(5, town.toString());
            q.setLong(6, now);
            q.executeUpdate();
        }
    }
}
