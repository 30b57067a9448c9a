#!/usr/bin/env python3
"""Stand-in for the app catalog server, to run the app against on this machine (standard library only).

Usage: python3 stubs/catalog_server.py PORT CATALOG_JSON

CATALOG_JSON maps each app key to {"main": start-screen object, "exit": exit-screen object}.
GET /main_2/<key> answers the key's "main" object and GET /exit_2/<key> its "exit" object; an
unknown key is 404. GET /register_2/<key>?app_name=<name> counts that app name under the key,
prints the count and answers it.
"""
import json
import sys
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

port, catalog_path = int(sys.argv[1]), sys.argv[2]
with open(catalog_path, encoding="utf-8") as f:
    catalog = json.load(f)
registered = Counter()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        kind, _, key = url.path.strip("/").partition("/")
        if key not in catalog or kind not in ("main_2", "exit_2", "register_2"):
            return self.answer(404, {"error": "unknown path or key"})
        if kind == "register_2":
            name = parse_qs(url.query).get("app_name", [""])[0]
            registered[key, name] += 1
            print(f"registered {name!r} under {key}: {registered[key, name]}", flush=True)
            return self.answer(200, {"count": registered[key, name]})
        self.answer(200, catalog[key]["main" if kind == "main_2" else "exit"])

    def answer(self, code, obj):
        body = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
