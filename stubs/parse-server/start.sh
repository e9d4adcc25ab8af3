#!/usr/bin/env bash
# Starts the local stand-in backend (parse-server on PostgreSQL, TLS on 127.0.0.1:1337, mounted at
# /parse) and seeds it. Installs what is missing first (PostgreSQL from Debian, npm ci). Safe to run
# again: a running server is left as it is. Returns once the server answers.
# Makes, under run/ (or $PARSE_STUB_RUN): server.crt/server.key (SAN IP:127.0.0.1, DNS:localhost)
# and truststore.p12 (PKCS12, password $PARSE_STUB_TRUSTSTORE_PASSWORD, default "changeit") for
# -Djavax.net.ssl.trustStore. Stop with stop.sh.
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
export PARSE_STUB_RUN=${PARSE_STUB_RUN:-$HERE/run}
export PARSE_STUB_PORT=${PARSE_STUB_PORT:-1337}
PG_PORT=${PARSE_STUB_PG_PORT:-54329}
STOREPASS=${PARSE_STUB_TRUSTSTORE_PASSWORD:-changeit}
RUN=$PARSE_STUB_RUN
URL=https://127.0.0.1:$PARSE_STUB_PORT/parse
mkdir -p "$RUN/logs"

# PostgreSQL refuses to run as root: as root the cluster belongs to the postgres user.
as_pg() { if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else "$@"; fi; }

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    [ "$(id -u)" = 0 ] || { echo "PostgreSQL is missing: apt-get install postgresql" >&2; exit 1; }
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)

if [ ! -f "$HERE/node_modules/.package-lock.json" ] \
        || [ "$HERE/package-lock.json" -nt "$HERE/node_modules/.package-lock.json" ]; then
    (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)
fi

# Database cluster of our own; where the postgres user can't reach run/, under /var/tmp.
PGROOT=$RUN/pg
if [ "$(id -u)" = 0 ] && ! runuser -u postgres -- test -x "$RUN"; then
    PGROOT=/var/tmp/parse-stub-pg-$(printf %s "$RUN" | md5sum | cut -c1-8)
fi
mkdir -p "$PGROOT"
[ "$(id -u)" = 0 ] && chown postgres: "$PGROOT"
if [ ! -f "$PGROOT/data/PG_VERSION" ]; then
    as_pg "$PGBIN/initdb" -D "$PGROOT/data" -U postgres --auth=trust -E UTF8 --no-locale >/dev/null
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGROOT/data" status >/dev/null 2>&1; then
    as_pg "$PGBIN/pg_ctl" -D "$PGROOT/data" -l "$PGROOT/postgres.log" -w -s \
        -o "-p $PG_PORT -k $PGROOT -c listen_addresses=127.0.0.1" start
fi
if ! as_pg "$PGBIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -tAc \
        "select 1 from pg_database where datname = 'parse'" | grep -q 1; then
    as_pg "$PGBIN/createdb" -h 127.0.0.1 -p "$PG_PORT" -U postgres parse
fi
echo "$PGROOT" > "$RUN/pgroot"
export PARSE_STUB_DATABASE_URI=postgres://postgres@127.0.0.1:$PG_PORT/parse

# Certificate for loopback, made once per run directory, and the JVM truststore holding it.
if [ ! -f "$RUN/server.crt" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
        -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
        -keyout "$RUN/server.key" -out "$RUN/server.crt" 2>/dev/null
    rm -f "$RUN/truststore.p12"
fi
if [ ! -f "$RUN/truststore.p12" ]; then
    keytool -importcert -noprompt -alias parse-stub -file "$RUN/server.crt" -storetype PKCS12 \
        -keystore "$RUN/truststore.p12" -storepass "$STOREPASS" >/dev/null 2>&1
fi
[ -f "$RUN/master.key" ] || (umask 077 && openssl rand -hex 24 > "$RUN/master.key")
export NODE_EXTRA_CA_CERTS=$RUN/server.crt

answers() { curl -sf --cacert "$RUN/server.crt" "$URL/health" 2>/dev/null | grep -q ok; }
running() { [ -f "$RUN/parse-server.pid" ] && kill -0 "$(cat "$RUN/parse-server.pid")" 2>/dev/null; }

if ! (running && answers); then
    if running; then kill "$(cat "$RUN/parse-server.pid")"; sleep 1; fi
    (cd "$HERE" && exec setsid node index.js) >> "$RUN/parse-server.log" 2>&1 < /dev/null &
    for _ in $(seq 120); do
        answers && break
        sleep 0.5
    done
    if ! answers; then
        echo "parse-server did not start; end of $RUN/parse-server.log:" >&2
        tail -30 "$RUN/parse-server.log" >&2
        exit 1
    fi
fi
(cd "$HERE" && node seed.js)
echo "parse-server up at $URL/ (truststore $RUN/truststore.p12, password $STOREPASS)"
