#!/usr/bin/env bash
# Starts the backend stand-in (stands in for the app's Supabase project and rewards server, which
# can't be had here) on 127.0.0.1:${STUB_PORT:-54321}, backed by local PostgreSQL with a fresh
# `moneymanager` database loaded from supabase/schema.sql. Idempotent: a running instance is
# stopped first, so every start gets a fresh database.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
repo="$(cd "$here/.." && pwd)"
port="${STUB_PORT:-54321}"
run_dir="$here/backend/target"
pid_file="$run_dir/backend-stub.pid"
log_file="$run_dir/backend-stub.log"
export PGHOST="${PGHOST:-127.0.0.1}" PGPORT="${PGPORT:-5432}" PGUSER="${PGUSER:-postgres}" PGPASSWORD="${PGPASSWORD:-postgres}"

# PostgreSQL: install if missing, start the cluster, give the superuser a password for TCP logins.
if ! ls /etc/postgresql/*/main >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq postgresql >/dev/null
fi
ver="$(ls /etc/postgresql | sort -V | tail -1)"
if ! pg_lsclusters -h | awk -v v="$ver" '$1==v && $2=="main" && $4=="online"' | grep -q .; then
  pg_ctlcluster --skip-systemctl-redirect "$ver" main start
fi
for _ in $(seq 1 30); do
  if pg_isready -q 2>/dev/null; then break; fi
  sleep 1
done
(cd / && runuser -u postgres -- env -u PGHOST -u PGPORT -u PGUSER -u PGPASSWORD \
  psql -q -v ON_ERROR_STOP=1 -v pw="$PGPASSWORD" >/dev/null <<'SQL'
alter user postgres password :'pw';
SQL
)

# Stop a running instance, then build and start.
"$here/stop.sh" >/dev/null 2>&1 || true
mvn -q -B -Dstyle.color=never -f "$here/backend/pom.xml" package -DskipTests
mkdir -p "$run_dir"
STUB_SCHEMA="${STUB_SCHEMA:-$repo/supabase/schema.sql}" STUB_PORT="$port" \
  nohup java -jar "$run_dir/backend-stub.jar" "$port" >"$log_file" 2>&1 &
echo $! >"$pid_file"

for _ in $(seq 1 60); do
  if [ "$(curl -fsS "http://127.0.0.1:$port/health" 2>/dev/null)" = "ok $(cat "$pid_file")" ]; then
    echo "backend stand-in running on http://127.0.0.1:$port (pid $(cat "$pid_file"), log $log_file)"
    exit 0
  fi
  if ! kill -0 "$(cat "$pid_file")" 2>/dev/null; then break; fi
  sleep 1
done
echo "backend stand-in failed to start; last log lines:" >&2
tail -n 40 "$log_file" >&2
exit 1
