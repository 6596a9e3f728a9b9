#!/usr/bin/env bash
# Starts MariaDB and Redis (Debian's packages), creates the database, and starts the stand-ins
# in stubs/ on localhost. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"

service mariadb start >/dev/null
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --dir /tmp >/dev/null
mariadb -e "CREATE DATABASE IF NOT EXISTS malbolge DEFAULT CHARACTER SET utf8mb4;
    CREATE USER IF NOT EXISTS 'malbolge'@'localhost' IDENTIFIED BY 'malbolge';
    GRANT ALL ON malbolge.* TO 'malbolge'@'localhost';"

# The sign-in stand-in
curl -s localhost:8090/autoLogin >/dev/null || (nohup python3 autologin/server.py 8090 >/tmp/autologin.log 2>&1 &)
for _ in $(seq 50); do curl -s localhost:8090/autoLogin >/dev/null && exit 0; sleep 0.2; done
echo "the sign-in stand-in did not start" >&2; exit 1
