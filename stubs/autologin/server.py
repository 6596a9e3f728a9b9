#!/usr/bin/env python3
"""Stand-in for the auto-login (sign-in) service; not the real service.

GET /autoLogin?uid=<account>&oid=<org code> answers {"code":200,"session":{...},"extra":{}} from
users.json beside this file, or {"code":404,"msg":...} for an unknown account or org.
Usage: python3 server.py [port]   (default 8090, on localhost only)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

USERS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "users.json")


def answer(uid, oid):
    with open(USERS, encoding="utf-8") as f:
        user = json.load(f).get(uid)
    if user is None:
        return {"code": 404, "msg": "unknown user: %s" % uid}
    if oid and oid != user["orgCode"]:
        return {"code": 404, "msg": "user %s is not in org %s" % (uid, oid)}
    session = dict(user, userId=uid, userAccount=uid)
    return {"code": 200, "session": session, "extra": {}}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path != "/autoLogin":
            self.send_error(404)
            return
        body = json.dumps(answer(query.get("uid", ""), query.get("oid", "")), ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
