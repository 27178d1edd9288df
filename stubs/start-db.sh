#!/usr/bin/env bash
# Stand-in for the host's database: installs PostgreSQL from Debian's packages when it is absent,
# starts the local cluster, creates the role and database of the default setting (user dhc,
# password dhc, database dhc) when absent, and loads both schema files into it.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
# Nothing answers on the port: a pid file left from an earlier boot may name a live, unrelated process.
if ! pg_isready -q; then
    rm -f "$(pg_lsclusters -h | awk -v v="$version" '$1 == v && $2 == "main" {print $6}')/postmaster.pid"
    pg_ctlcluster --skip-systemctl-redirect "$version" main start
fi
as_postgres() { runuser -u postgres -- "$@"; }
as_postgres psql -tAc "select 1 from pg_roles where rolname = 'dhc'" | grep -q 1 \
    || as_postgres psql -qc "create role dhc login password 'dhc'"
as_postgres psql -tAc "select 1 from pg_database where datname = 'dhc'" | grep -q 1 \
    || as_postgres createdb -O dhc dhc
for schema in src/main/resources/dhc_tables.sql stubs/host_tables.sql; do
    PGPASSWORD=dhc PGOPTIONS=--client-min-messages=warning psql -q -h localhost -U dhc -d dhc -v ON_ERROR_STOP=1 -f "$schema"
done
