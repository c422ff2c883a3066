-- CopainNations V003: invitations, membership events (replay keys) and the membership lock row.
-- NationsMigrations splits this file on every semicolon: none may appear inside a statement or a comment.
-- Never edit this file once deployed: its SHA-256 is recorded in cpn_schema_history.
-- CitizenshipRepository inserts into cpn_invitations and cpn_membership_events by position:
-- keep the column order.

CREATE TABLE cpn_invitations (
    id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    municipality_id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    inviter_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    player_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    created_at BIGINT NOT NULL,
    expires_at BIGINT NOT NULL,
    status VARCHAR(16) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    PRIMARY KEY (id),
    KEY cpn_invitations_inbox (player_uuid, status, expires_at),
    KEY cpn_invitations_outbox (municipality_id, status, expires_at),
    CONSTRAINT cpn_invitations_municipality_fk FOREIGN KEY (municipality_id) REFERENCES cpn_municipalities (id),
    CONSTRAINT cpn_invitations_status CHECK (status IN ('INVITED', 'ACCEPTED', 'DECLINED', 'REVOKED'))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE cpn_membership_events (
    id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    actor_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    action VARCHAR(16) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    target_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    municipality_id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    occurred_at BIGINT NOT NULL,
    PRIMARY KEY (id),
    KEY cpn_membership_events_town (municipality_id, occurred_at),
    CONSTRAINT cpn_membership_events_municipality_fk FOREIGN KEY (municipality_id) REFERENCES cpn_municipalities (id),
    CONSTRAINT cpn_membership_events_action CHECK (action IN ('INVITE', 'ACCEPT', 'DECLINE', 'LEAVE', 'EXPEL', 'REVOKE'))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE cpn_membership_lock (
    id TINYINT NOT NULL,
    PRIMARY KEY (id),
    CONSTRAINT cpn_membership_lock_single CHECK (id = 1)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

INSERT INTO cpn_membership_lock (id) VALUES (1);
