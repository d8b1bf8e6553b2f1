#!/bin/sh
# Starts the test database, run by root: a PostgreSQL cluster of its own on localhost:$PGPORT (default 55432).
set -e
export PGPORT="${PGPORT:-55432}" PGDATA="${PGDATA:-/tmp/norrelix-db}"
pg_isready -q -h localhost && exit 0
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || { apt-get update && apt-get install -y postgresql; }
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  runuser -u postgres -- "$bin/initdb" -U postgres -D "$PGDATA"
  printf 'local all postgres trust\nhost all postgres 127.0.0.1/32 trust\nhost all postgres ::1/128 trust\n' > "$PGDATA/pg_hba.conf"
fi
runuser -u postgres -- "$bin/pg_ctl" -w -D "$PGDATA" -l "$PGDATA/log" start \
  -o "-c listen_addresses=localhost -c port=$PGPORT -c unix_socket_directories=$PGDATA -c wal_level=logical"
