#!/usr/bin/env python3
"""Stand-in for the app's own servers, for running the app on this machine (not the real service).

It answers what the app asks of its discovery and settings servers:
  GET /available-countries                      countries of the X-TelmateProxy-Env environment
                                                (data/available-countries.json)
  GET /mountable_settings/api/v1/client/{id}    that client's settings (data/mountable-settings.json)
It listens on localhost at the port of discovery_base_url in src/main/res/values/settings.xml,
the one place the port is set.
"""
import json, os, re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SETTINGS = os.path.join(HERE, "..", "src", "main", "res", "values", "settings.xml")


def load(name):
    with open(os.path.join(HERE, "data", name)) as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        settings = re.fullmatch(r"/mountable_settings/api/v1/client/(\d+)", self.path)
        if self.path == "/available-countries":
            countries = load("available-countries.json").get(self.headers.get("X-TelmateProxy-Env", "prod"))
            self.answer(200, countries) if countries is not None else self.answer(404, {"error": "unknown environment"})
        elif settings and settings.group(1) in load("mountable-settings.json"):
            self.answer(200, {"settings": load("mountable-settings.json")[settings.group(1)]})
        else:
            self.answer(404, {"error": "not found"})

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(re.search(r'name="discovery_base_url"[^>]*>https?://[^:/]+:(\d+)', open(SETTINGS).read()).group(1))
    print(f"stub backend on http://localhost:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
