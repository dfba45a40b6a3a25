#!/usr/bin/env bash
# Stand-in for the update server, which is the maker's and can't be had here: Debian's nginx
# serves stubs/files over HTTPS on 127.0.0.1, at the port in stubs/port, with the self-signed
# localhost certificate beside this script. Usage: stubs/server.sh start|stop
# Installs nginx when it is missing. Its config, logs, pid and temp files go to $STUB_DIR, outside the checkout.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${STUB_DIR:-/tmp/updater-stub}
port=$(cat "$here/port")
nginx=/usr/sbin/nginx

stop() { [ -f "$dir/nginx.pid" ] && kill "$(cat "$dir/nginx.pid")" 2>/dev/null; rm -f "$dir/nginx.pid"; }

case "${1:-}" in
start)
    if [ ! -x "$nginx" ]; then
        apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq nginx >/dev/null
    fi
    stop || true
    mkdir -p "$dir"
    cat > "$dir/nginx.conf" <<CONF
user root;
pid $dir/nginx.pid;
events {}
http {
    access_log $dir/access.log;
    client_body_temp_path $dir/body;
    proxy_temp_path $dir/proxy;
    fastcgi_temp_path $dir/fastcgi;
    uwsgi_temp_path $dir/uwsgi;
    scgi_temp_path $dir/scgi;
    server {
        listen 127.0.0.1:$port ssl;
        ssl_certificate $here/localhost.crt;
        ssl_certificate_key $here/localhost.key;
        root $here/files;
    }
}
CONF
    "$nginx" -p "$dir" -e "$dir/error.log" -c "$dir/nginx.conf"
    ;;
stop) stop || true ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
