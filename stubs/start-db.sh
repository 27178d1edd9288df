#!/usr/bin/env bash
# Stand-in for the host's database: installs PostgreSQL from Debian's packages when it is absent,
# starts the local cluster, creates the role and database of the default setting (user dhc,
# password dhc, database dhc) when absent, and loads both schema files into it.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start
as_postgres() { runuser -u postgres -- "$@"; }
as_postgres psql -tAc "select 1 from pg_roles where rolname = 'dhc'" | grep -q 1 \
    || as_postgres psql -qc "create role dhc login password 'dhc'"
as_postgres psql -tAc "select 1 from pg_database where datname = 'dhc'" | grep -q 1 \
    || as_postgres createdb -O dhc dhc
for schema in src/main/resources/dhc_tables.sql stubs/host_tables.sql; do
    PGPASSWORD=dhc PGOPTIONS=--client-min-messages=warning psql -q -h localhost -U dhc -d dhc -v ON_ERROR_STOP=1 -f "$schema"
done
