#!/bin/bash
# Starts the stub server (stubs/README.md) in the background unless it already answers, then waits
# until it answers. The server writes its pid to stubs/server/server.pid; stop.sh ends it.
dir=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$dir/../.." && pwd)

answers() {
    (exec 3<>/dev/tcp/127.0.0.1/80 &&
        printf 'HEAD /json HTTP/1.0\r\nHost: freegeoip.net\r\n\r\n' >&3 &&
        head -n 1 <&3 | grep -q ' 200') 2>/dev/null
}

answers && exit 0
exec 9>"$dir/.start.lock"
command -v flock >/dev/null && flock 9
answers && exit 0

cd "$root"
nohup java -Xmx256m stubs/server/StubServer.java "$root" </dev/null >"$dir/server.log" 2>&1 &
pid=$!
for _ in $(seq 1 120); do
    answers && exit 0
    if ! kill -0 $pid 2>/dev/null; then
        echo "stub server did not start:" >&2
        cat "$dir/server.log" >&2
        exit 1
    fi
    sleep 0.5
done
echo "stub server does not answer after 60 s, see $dir/server.log" >&2
exit 1
