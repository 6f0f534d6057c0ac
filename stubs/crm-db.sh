#!/usr/bin/env bash
# Starts the stand-in for the CRM's Oracle database: a throwaway MariaDB server in
# sql_mode=ORACLE on 127.0.0.1 (port CRM_DB_PORT, default 3307), with database crm,
# user crm (password crm) and the schema of crm-schema.sql. Running it again while
# the server is up does nothing.
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${CRM_DB_PORT:-3307}
dir=/tmp/crm-db-$port
if ! command -v mariadbd >/dev/null; then
    apt-get update -q && apt-get install -y -q mariadb-server
fi
client() { mariadb --no-defaults --socket="$dir/socket" -uroot "$@"; }
client -e 'select 1' >/dev/null 2>&1 && exit 0
rm -rf "$dir" && mkdir -p "$dir" && chown mysql: "$dir"
mariadb-install-db --no-defaults --user=mysql --datadir="$dir/data" >"$dir/install.log"
setsid mariadbd --no-defaults --user=mysql --datadir="$dir/data" --socket="$dir/socket" \
    --pid-file="$dir/pid" --bind-address=127.0.0.1 --port="$port" --sql-mode=ORACLE \
    --log-error="$dir/error.log" </dev/null >/dev/null 2>&1 &
for _ in $(seq 60); do
    client -e 'select 1' >/dev/null 2>&1 && break
    sleep 1
done
client -e "create database crm; create user crm@'127.0.0.1' identified by 'crm'; grant all on crm.* to crm@'127.0.0.1'"
client crm < "$here/crm-schema.sql"
