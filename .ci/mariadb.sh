# Local MariaDB for Nations (CopainNations): to be sourced, from the project's root, as root.
#   source .ci/mariadb.sh           start (or reuse) the server, create the database and the user
#   source .ci/mariadb.sh --fresh   the same, with the database dropped and created anew
# Installs mariadb-server with apt when it is missing, runs mariadbd in the background (no systemd)
# on 127.0.0.1:$CPN_MARIADB_PORT with its own data folder, and exports the COPAINNATIONS_DB_*
# variables the mod reads. A second run reuses the server that answers. The user may also create
# and drop databases named <database>_* (tests use scratch databases there).

CPN_MARIADB_DIR="${CPN_MARIADB_DIR:-/var/tmp/copainnations-mariadb}"
CPN_MARIADB_PORT="${CPN_MARIADB_PORT:-3307}"
CPN_MARIADB_SOCKET="$CPN_MARIADB_DIR/mariadbd.sock"

cpn_mariadb_start() {
    local fresh=0 db=copainnations user=copainnations password=copainnations-dev i
    [ "${1:-}" = "--fresh" ] && fresh=1
    if [ ! -x /usr/sbin/mariadbd ]; then
        echo "mariadb: installing mariadb-server"
        DEBIAN_FRONTEND=noninteractive apt-get update -q </dev/null >/dev/null || return 1
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server </dev/null >/dev/null || return 1
    fi
    if ! mariadb-admin --socket="$CPN_MARIADB_SOCKET" --connect-timeout=2 ping >/dev/null 2>&1; then
        mkdir -p "$CPN_MARIADB_DIR/data" || return 1
        chown -R mysql:mysql "$CPN_MARIADB_DIR" || return 1
        if [ ! -d "$CPN_MARIADB_DIR/data/mysql" ]; then
            echo "mariadb: initialising $CPN_MARIADB_DIR/data"
            mariadb-install-db --no-defaults --user=mysql --datadir="$CPN_MARIADB_DIR/data" \
                --auth-root-authentication-method=socket --skip-test-db \
                >"$CPN_MARIADB_DIR/install.log" 2>&1 || { cat "$CPN_MARIADB_DIR/install.log"; return 1; }
        fi
        echo "mariadb: starting on 127.0.0.1:$CPN_MARIADB_PORT"
        setsid /usr/sbin/mariadbd --no-defaults --user=mysql --datadir="$CPN_MARIADB_DIR/data" \
            --socket="$CPN_MARIADB_SOCKET" --pid-file="$CPN_MARIADB_DIR/mariadbd.pid" \
            --bind-address=127.0.0.1 --port="$CPN_MARIADB_PORT" --skip-name-resolve \
            --character-set-server=utf8mb4 --collation-server=utf8mb4_unicode_ci \
            --log-error="$CPN_MARIADB_DIR/error.log" </dev/null >/dev/null 2>&1 &
        for i in $(seq 1 60); do
            mariadb-admin --socket="$CPN_MARIADB_SOCKET" --connect-timeout=2 ping >/dev/null 2>&1 && break
            [ "$i" = 60 ] && { echo "mariadb: no answer after 60 s"; tail -20 "$CPN_MARIADB_DIR/error.log"; return 1; }
            sleep 1
        done
    fi
    {
        [ "$fresh" = 1 ] && echo "DROP DATABASE IF EXISTS \`$db\`;"
        echo "CREATE DATABASE IF NOT EXISTS \`$db\` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;"
        echo "CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';"
        echo "GRANT ALL PRIVILEGES ON \`$db\`.* TO '$user'@'127.0.0.1';"
        echo "GRANT ALL PRIVILEGES ON \`${db}\\_%\`.* TO '$user'@'127.0.0.1';"
    } | mariadb --socket="$CPN_MARIADB_SOCKET" -uroot || return 1
    export COPAINNATIONS_DB_HOST=127.0.0.1 COPAINNATIONS_DB_PORT="$CPN_MARIADB_PORT"
    export COPAINNATIONS_DB_NAME="$db" COPAINNATIONS_DB_USER="$user" COPAINNATIONS_DB_PASSWORD="$password"
    export COPAINNATIONS_DB_TLS=disable
    echo "mariadb: ready, database $db on 127.0.0.1:$CPN_MARIADB_PORT"
}

cpn_mariadb_start "$@"
