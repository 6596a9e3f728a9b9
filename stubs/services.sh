#!/usr/bin/env bash
# Starts MariaDB and Redis (Debian's packages), creates the database and the tests' own database
# beside it, and starts the stand-ins in stubs/ on localhost. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"

service mariadb start >/dev/null
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --dir /tmp >/dev/null
mariadb -e "CREATE DATABASE IF NOT EXISTS malbolge DEFAULT CHARACTER SET utf8mb4;
    CREATE USER IF NOT EXISTS 'malbolge'@'localhost' IDENTIFIED BY 'malbolge';
    GRANT ALL ON malbolge.* TO 'malbolge'@'localhost';
    CREATE DATABASE IF NOT EXISTS malbolge_test DEFAULT CHARACTER SET utf8mb4;
    GRANT ALL ON malbolge_test.* TO 'malbolge'@'localhost';"

# Waits until a URL answers
wait_for() {
    for _ in $(seq 100); do curl -s "$1" >/dev/null && return 0; sleep 0.2; done
    echo "$2 did not start" >&2; exit 1
}

# The sign-in stand-in
curl -s localhost:8090/autoLogin >/dev/null || (nohup python3 autologin/server.py 8090 >/tmp/autologin.log 2>&1 &)
wait_for localhost:8090/autoLogin "the sign-in stand-in"

# The object storage stand-in (s3rver), with every bucket of the XML configuration; a bucket with
# size n is sharded into name0 .. name(n-1)
if ! curl -s localhost:4568 >/dev/null; then
    (cd s3rver && npm install --no-audit --no-fund --silent)
    buckets=$(python3 -c '
import sys, xml.etree.ElementTree as ET
for b in ET.parse(sys.argv[1]).getroot().iterfind("objectStorage/*/bucket"):
    n = b.get("size")
    print(*([b.get("name")] if n is None else [b.get("name") + str(i) for i in range(int(n))]))
' ../src/main/resources/malbolge.xml)
    args=()
    for bucket in $buckets; do args+=(--configure-bucket "$bucket"); done
    (nohup s3rver/node_modules/.bin/s3rver -d /tmp/s3rver --silent "${args[@]}" >/tmp/s3rver.log 2>&1 &)
fi
wait_for localhost:4568 "the object storage stand-in"
