-- CopainNations V001: operations ledger, civilizations, municipalities, citizens, leaders, territory.
-- NationsMigrations splits this file on every semicolon: none may appear inside a statement or a comment.
-- Never edit this file once deployed: its SHA-256 is recorded in cpn_schema_history.
-- UUIDs are CHAR(36) text, times are epoch milliseconds.

CREATE TABLE cpn_operations (
    id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    actor_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    action VARCHAR(64) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    fingerprint CHAR(64) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    status VARCHAR(32) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    provider_receipt VARCHAR(128) NULL,
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    revision BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY cpn_operations_actor (actor_uuid),
    KEY cpn_operations_open (status, id),
    CONSTRAINT cpn_operations_status CHECK (status IN ('PREPARED', 'PAYMENT_PENDING', 'PAID', 'APPLIED',
        'COMPENSATION_PENDING', 'REFUNDED', 'REVIEW', 'CANCELLED')),
    CONSTRAINT cpn_operations_revision CHECK (revision >= 0)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE cpn_audit_logs (
    id BIGINT NOT NULL AUTO_INCREMENT,
    operation_id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    target_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    detail VARCHAR(255) NOT NULL,
    occurred_at BIGINT NOT NULL,
    PRIMARY KEY (id),
    KEY cpn_audit_logs_operation (operation_id, id),
    CONSTRAINT cpn_audit_logs_operation_fk FOREIGN KEY (operation_id) REFERENCES cpn_operations (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE cpn_civilizations (
    id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    name VARCHAR(48) NOT NULL,
    name_key VARCHAR(128) NOT NULL,
    public_slug VARCHAR(32) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    founder_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    tier VARCHAR(32) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    color_rgb INT NOT NULL,
    description VARCHAR(512) NOT NULL,
    founded_at BIGINT NOT NULL,
    revision BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY cpn_civilizations_name_key (name_key),
    UNIQUE KEY cpn_civilizations_public_slug (public_slug),
    KEY cpn_civilizations_founder (founder_uuid),
    CONSTRAINT cpn_civilizations_color CHECK (color_rgb BETWEEN 0 AND 16777215),
    CONSTRAINT cpn_civilizations_revision CHECK (revision >= 0)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE cpn_municipalities (
    id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    civilization_id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    name VARCHAR(48) NOT NULL,
    name_key VARCHAR(128) NOT NULL,
    mayor_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    created_at BIGINT NOT NULL,
    PRIMARY KEY (id),
    KEY cpn_municipalities_civilization (civilization_id),
    KEY cpn_municipalities_mayor (mayor_uuid),
    CONSTRAINT cpn_municipalities_civilization_fk FOREIGN KEY (civilization_id) REFERENCES cpn_civilizations (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE cpn_citizenships (
    player_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    municipality_id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    joined_at BIGINT NOT NULL,
    last_active_at BIGINT NOT NULL,
    PRIMARY KEY (player_uuid),
    KEY cpn_citizenships_members (municipality_id, player_uuid),
    CONSTRAINT cpn_citizenships_municipality_fk FOREIGN KEY (municipality_id) REFERENCES cpn_municipalities (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE cpn_leaderships (
    player_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    civilization_id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    PRIMARY KEY (player_uuid),
    KEY cpn_leaderships_civilization (civilization_id),
    CONSTRAINT cpn_leaderships_civilization_fk FOREIGN KEY (civilization_id) REFERENCES cpn_civilizations (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE cpn_territory_chunks (
    dimension VARCHAR(255) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    chunk_x INT NOT NULL,
    chunk_z INT NOT NULL,
    municipality_id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    protection_team_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    claimed_at BIGINT NOT NULL,
    PRIMARY KEY (dimension, chunk_x, chunk_z),
    KEY cpn_territory_chunks_town (municipality_id, dimension, chunk_x, chunk_z),
    CONSTRAINT cpn_territory_chunks_municipality_fk FOREIGN KEY (municipality_id) REFERENCES cpn_municipalities (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
