#!/usr/bin/env bash
# Stops the backend stand-in started by stubs/start.sh (the process in its pid file).
set -uo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
pid_file="$here/backend/target/backend-stub.pid"
[ -f "$pid_file" ] || exit 0
pid="$(cat "$pid_file")"
if kill -0 "$pid" 2>/dev/null; then
  kill "$pid"
  for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
fi
rm -f "$pid_file"
echo "backend stand-in stopped"
