#!/usr/bin/env bash
# Stand-in for ADB: starts PostgreSQL 15 (Debian's package, installed when missing) as user postgres
# on 127.0.0.1:5433 with trust auth, and returns at once when it already runs. The Greenplum parts
# are added by the stand-in JDBC driver in stubs/src.
set -e
PORT=5433
DATA=/tmp/adb-stand-in
BIN=/usr/lib/postgresql/15/bin
"$BIN/pg_isready" -q -h 127.0.0.1 -p $PORT 2>/dev/null && exit 0
[ -x "$BIN/postgres" ] || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-15; }
if [ ! -f "$DATA/PG_VERSION" ]; then
  mkdir -p "$DATA" && chown postgres "$DATA"
  su postgres -c "$BIN/initdb -D $DATA -A trust -U postgres >/dev/null"
fi
su postgres -c "$BIN/pg_ctl -D $DATA -o '-h 127.0.0.1 -p $PORT -k /tmp' -l $DATA/log -w start"
