#!/usr/bin/env bash
# Starts a throwaway PostgreSQL 15 (Debian's packages) on loopback, creates the database "scopus", points the
# settings (SCOPUS_JDBC_*, and PG* for psql) at it, runs the command given, then stops the server and removes it.
#   bash with-postgres.sh mvn -B test
set -euo pipefail
pgbin=/usr/lib/postgresql/15/bin
sudo=""; [ "$(id -u)" = 0 ] || sudo=sudo
if [ ! -x "$pgbin/initdb" ]; then
	$sudo apt-get update -qq
	DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq postgresql-15 >/dev/null
fi
# the server does not run as root: as root, run it as the postgres user
as_server() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

dir=$(mktemp -d)
chmod 755 "$dir"
[ "$(id -u)" = 0 ] && chown postgres "$dir"
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("localhost", 0)); print(s.getsockname()[1])')
as_server "$pgbin/initdb" -D "$dir/data" -U postgres -A trust >/dev/null
as_server "$pgbin/pg_ctl" -D "$dir/data" -l "$dir/log" -w -o "-c listen_addresses=localhost -p $port -k $dir" start >/dev/null
trap 'as_server "$pgbin/pg_ctl" -D "$dir/data" -m fast -w stop >/dev/null; rm -rf "$dir"' EXIT
"$pgbin/createdb" -h localhost -p "$port" -U postgres scopus

export SCOPUS_JDBC_URL="jdbc:postgresql://localhost:$port/scopus" SCOPUS_JDBC_USER=postgres SCOPUS_JDBC_PASSWORD=
export PGHOST=localhost PGPORT=$port PGUSER=postgres PGDATABASE=scopus
"$@"
