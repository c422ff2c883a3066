-- CopainNations V002: the exact foundation quote of each operation, and what it holds while it runs.
-- NationsMigrations splits this file on every semicolon: none may appear inside a statement or a comment.
-- Never edit this file once deployed: its SHA-256 is recorded in cpn_schema_history.
-- A reservation is deleted only when its operation is REFUNDED or CANCELLED: it keeps the founder,
-- the name, the slug and the chunk taken after APPLIED and while an operation is in REVIEW.

CREATE TABLE cpn_foundation_requests (
    operation_id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    civilization_id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    municipality_id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    actor_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    name VARCHAR(48) NOT NULL,
    name_key VARCHAR(128) NOT NULL,
    public_slug VARCHAR(32) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    color_rgb INT NOT NULL,
    description VARCHAR(512) NOT NULL,
    dimension VARCHAR(255) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    chunk_x INT NOT NULL,
    chunk_z INT NOT NULL,
    protection_team_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    fee BIGINT NOT NULL,
    created_at BIGINT NOT NULL,
    PRIMARY KEY (operation_id),
    KEY cpn_foundation_requests_actor (actor_uuid, created_at, operation_id),
    CONSTRAINT cpn_foundation_requests_operation_fk FOREIGN KEY (operation_id) REFERENCES cpn_operations (id),
    CONSTRAINT cpn_foundation_requests_color CHECK (color_rgb BETWEEN 0 AND 16777215),
    CONSTRAINT cpn_foundation_requests_fee CHECK (fee >= 0)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE cpn_foundation_reservations (
    operation_id CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    actor_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    name_key VARCHAR(128) NOT NULL,
    public_slug VARCHAR(32) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    dimension VARCHAR(255) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    chunk_x INT NOT NULL,
    chunk_z INT NOT NULL,
    protection_team_uuid CHAR(36) CHARACTER SET ascii COLLATE ascii_bin NOT NULL,
    PRIMARY KEY (operation_id),
    UNIQUE KEY cpn_foundation_reservations_actor (actor_uuid),
    UNIQUE KEY cpn_foundation_reservations_name_key (name_key),
    UNIQUE KEY cpn_foundation_reservations_public_slug (public_slug),
    UNIQUE KEY cpn_foundation_reservations_chunk (dimension, chunk_x, chunk_z),
    CONSTRAINT cpn_foundation_reservations_request_fk FOREIGN KEY (operation_id)
        REFERENCES cpn_foundation_requests (operation_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
