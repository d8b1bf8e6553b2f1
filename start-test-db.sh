#!/bin/sh
# Starts the test database on localhost:$PGPORT; run by root.
set -e
export PGPORT="${PGPORT:-55432}" PGDATA="${PGDATA:-/tmp/norrelix-db}"
pg_isready -q -h localhost && exit 0
[ -d /usr/lib/postgresql ] || { apt-get update && apt-get install -y postgresql; }
bin=$(ls -d /usr/lib/postgresql/*/bin | tail -n 1)
[ -f "$PGDATA/PG_VERSION" ] || runuser -u postgres -- "$bin/initdb" -A trust -U postgres -D "$PGDATA"
runuser -u postgres -- "$bin/pg_ctl" -w -D "$PGDATA" -l "$PGDATA/log" start \
  -o "-c port=$PGPORT -c wal_level=logical -c max_replication_slots=100"
