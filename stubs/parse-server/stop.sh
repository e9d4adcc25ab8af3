#!/usr/bin/env bash
# Stops the local stand-in backend started by start.sh: the node server, then its PostgreSQL
# cluster. The data stay in the run directory for the next start.
set -uo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${PARSE_STUB_RUN:-$HERE/run}

if [ -f "$RUN/parse-server.pid" ]; then
    pid=$(cat "$RUN/parse-server.pid")
    if kill "$pid" 2>/dev/null; then
        for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    fi
    rm -f "$RUN/parse-server.pid"
fi

if [ -f "$RUN/pgroot" ] && [ -f "$(cat "$RUN/pgroot")/data/postmaster.pid" ]; then
    PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
    data=$(cat "$RUN/pgroot")/data
    if [ "$(id -u)" = 0 ]; then
        (cd / && runuser -u postgres -- "$PGBIN/pg_ctl" -D "$data" -m fast -w -s stop)
    else
        "$PGBIN/pg_ctl" -D "$data" -m fast -w -s stop
    fi
fi
echo "parse-server stopped"
