#!/usr/bin/env python3
"""Stand-in for the outside ad server, for runs and examples on this machine (127.0.0.1 only).

  python3 stubs/adserver/ad_server.py --port 8800 --data stubs/adserver/ads

POST (any path): reads the bid request JSON and answers {"acid": <new id>, "ads": [...]} with the
ads in <data>/<adslot.adslot_id>.json (a JSON list of ad objects), or "ads": [] (no fill).
GET /files/<name>: serves <data>/<name>. Any other GET (trackers) answers 200, empty.
In the ads JSON and served .json/.xml files, {{server}} becomes http://127.0.0.1:<port>.
"""
import argparse, json, mimetypes, os, signal, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):  # the handlers print one line per request
        pass

    def log_line(self, method):  # one write a line, so concurrent requests don't mix
        sys.stdout.write("%s %s\n" % (method, self.path))
        sys.stdout.flush()

    def reply(self, code, body=b"", ctype="text/plain"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_text(self, path):
        with open(path, encoding="utf-8") as f:
            return f.read().replace("{{server}}", self.server.address)

    def do_POST(self):
        self.log_line("POST")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            bid = json.loads(body)
        except ValueError:
            return self.reply(400, b"bad request: body is not JSON")
        slot = str((bid.get("adslot") or {}).get("adslot_id", "")) if isinstance(bid, dict) else ""
        path = os.path.join(self.server.data, os.path.basename(slot) + ".json")
        ads = json.loads(self.read_text(path)) if slot and os.path.isfile(path) else []
        body = json.dumps({"acid": uuid.uuid4().hex, "ads": ads}).encode("utf-8")
        self.reply(200, body, "application/json")

    def do_GET(self):
        self.log_line("GET")
        route = unquote(urlsplit(self.path).path)
        if not route.startswith("/files/"):
            return self.reply(200)
        path = os.path.join(self.server.data, os.path.basename(route[len("/files/"):]))
        if not os.path.isfile(path):
            return self.reply(404, b"not found")
        if path.endswith((".json", ".xml")):
            body = self.read_text(path).encode("utf-8")
        else:
            with open(path, "rb") as f:
                body = f.read()
        self.reply(200, body, mimetypes.guess_type(path)[0] or "application/octet-stream")


def stop(signum, frame):
    raise KeyboardInterrupt  # SIGTERM ends serve_forever like Ctrl-C


def main():
    parser = argparse.ArgumentParser(description="Stand-in ad server")
    parser.add_argument("--port", type=int, default=8800)
    parser.add_argument("--data", required=True, help="folder with <adslot_id>.json and files")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data = args.data
    server.address = "http://127.0.0.1:%d" % server.server_address[1]
    signal.signal(signal.SIGTERM, stop)
    print("ad server on", server.address, "data", args.data, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()
    print("ad server stopped", flush=True)


if __name__ == "__main__":
    main()
