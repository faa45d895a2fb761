#!/usr/bin/env bash
# Starts/stops what the app and its tests talk to: PostgreSQL 15, the Parse server
# (backend/index.js, 127.0.0.1:1337/parse) and the Places stand-in (stubs/places, 127.0.0.1:1338).
# Usage: backend/servers.sh start|stop   (as root, no systemd)
set -euo pipefail
BACKEND="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO="$(dirname "$BACKEND")"
RUN="$BACKEND/.run"
HEALTH=http://127.0.0.1:1337/parse/health
PLACES="http://127.0.0.1:${PLACES_PORT:-1338}/maps/api/place/nearbysearch/json?location=0,0&radius=1"

up() { node -e 'fetch(process.argv[1], { signal: AbortSignal.timeout(2000) }).then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))' "$1"; }

pg_online() { pg_lsclusters -h 2>/dev/null | awk '$1 == "15" && $2 == "main" { print $4 }' | grep -q online; }

start() {
  if up "$HEALTH"; then echo "servers already up"; return 0; fi
  mkdir -p "$RUN"
  local started=
  if ! command -v pg_ctlcluster >/dev/null || ! pg_lsclusters -h 2>/dev/null | grep -q '^15 *main'; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql-15 </dev/null
    pg_lsclusters -h | grep -q '^15 *main' || pg_createcluster 15 main
    started=1
  fi
  if ! pg_online; then pg_ctlcluster 15 main start; started=1; fi
  if [ -n "$started" ]; then touch "$RUN/pg-started"; fi
  runuser -u postgres -- psql -q -X -v ON_ERROR_STOP=1 -v name=weagle <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'name', :'name')
  WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'name') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'name', :'name')
  WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = :'name') \gexec
SQL
  if [ ! -d "$BACKEND/node_modules" ]; then (cd "$BACKEND" && npm ci --no-audit --no-fund </dev/null); fi
  PARSE_SERVER_LOGS_FOLDER="$RUN/logs" nohup node "$BACKEND/index.js" >"$RUN/parse.log" 2>&1 </dev/null &
  echo $! >"$RUN/parse.pid"
  nohup node "$REPO/stubs/places/server.js" >"$RUN/places.log" 2>&1 </dev/null &
  echo $! >"$RUN/places.pid"
  for _ in $(seq 120); do
    if grep -q "backend ready" "$RUN/parse.log" && up "$HEALTH" && up "$PLACES"; then echo "servers up"; return 0; fi
    sleep 0.5
  done
  echo "servers did not come up in 60 s" >&2
  tail -n 30 "$RUN/parse.log" "$RUN/places.log" >&2
  exit 1
}

stop() {
  for name in parse places; do
    if [ -f "$RUN/$name.pid" ]; then
      kill "$(cat "$RUN/$name.pid")" 2>/dev/null || true
      rm -f "$RUN/$name.pid"
    fi
  done
  if [ -f "$RUN/pg-started" ]; then
    pg_ctlcluster 15 main stop || true
    rm -f "$RUN/pg-started"
  fi
  echo "servers stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
