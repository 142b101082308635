#!/bin/bash
# Stops the stub server that start.sh started from this tree (pid in stubs/server/server.pid).
dir=$(cd "$(dirname "$0")" && pwd)
[ -f "$dir/server.pid" ] || exit 0
pid=$(cat "$dir/server.pid")
if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 50); do
        kill -0 "$pid" 2>/dev/null || break
        sleep 0.1
    done
fi
rm -f "$dir/server.pid"
