#!/usr/bin/env python3
"""Stand-ins for the vendor's proxy and image server and for the app's content server.

One process, python3 standard library only:
- proxy on 127.0.0.1:80 (STUB_PROXY_PORT): forwards absolute-form requests to their origin (names resolved
  through stubs/hosts first, then DNS) without hop-by-hop and X-Binu* headers, and returns the origin's answer.
  Requests to the image server (a host starting with "h2image") are answered with the original image named after
  /image/fetch/<params>/, as is: a real image server would resize it by the params. Every request's X-Binu and
  X-Binu-Context (base64, gzipped when large; stored decoded when it decodes) are recorded, with the body of
  requests to the proxy itself (the context reports), which are answered 200 with an empty body.
  GET /__stub/requests gives the records as JSON, DELETE /__stub/requests clears them.
- content server on 127.0.0.2:80 (STUB_CONTENT_ADDR): files of stubs/content/, /status/<code>?reason=<text>
  answers that status and reason, /echo answers the request headers as JSON.
Port 80 needs root. Stops on SIGTERM or SIGINT.
"""
import base64, gzip, http.client, json, os, re, signal, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CONTENT = os.path.join(HERE, "content")
PROXY_PORT = int(os.environ.get("STUB_PROXY_PORT", "80"))
CONTENT_HOST, _, CONTENT_PORT = os.environ.get("STUB_CONTENT_ADDR", "127.0.0.2:80").partition(":")
TYPES = {"xml": "application/xml", "md": "text/plain", "txt": "text/plain", "png": "image/png",
         "css": "text/css", "html": "text/html", "json": "application/json"}
HOP = {"connection", "keep-alive", "proxy-authenticate", "proxy-authorization", "proxy-connection", "te",
       "trailers", "transfer-encoding", "upgrade", "content-length", "server", "date"}
HOSTS = {}
for line in open(os.path.join(HERE, "hosts")):
    fields = line.split("#")[0].split()
    for name in fields[1:]:
        HOSTS[name.lower()] = fields[0]
records, lock = [], threading.Lock()


def decode(data, b64):
    """Base64 (if b64), gunzip (if gzipped), UTF-8 and JSON, as far as each step goes; else the raw text."""
    raw = data if isinstance(data, str) else data.decode("latin-1")
    try:
        if b64:
            data = base64.b64decode(data, validate=True)
        if data[:2] == b"\x1f\x8b":
            data = gzip.decompress(data)
        text = data.decode("utf-8")
    except Exception:
        text = raw
    try:
        return json.loads(text)
    except ValueError:
        return text


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size + 2)[:size]
                if size == 0:
                    self.rfile.readline()
                    return data
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def answer(self, code, data=b"", ctype=None, headers=(), reason=None):
        self.send_response(code, reason)
        for name, value in headers:
            self.send_header(name, value)
        if ctype:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)


class Proxy(Handler):
    def handle_any(self):
        url = urlsplit(self.path)
        host = url.hostname or self.headers.get("Host", "").split(":")[0].lower()
        image = host.startswith("h2image")
        own = not image and (not url.scheme or HOSTS.get(host, host) == "127.0.0.1" and (url.port or 80) == PROXY_PORT)
        body = self.body()
        if own and url.path == "/__stub/requests":
            with lock:
                if self.command == "DELETE":
                    records.clear()
                data = json.dumps(records, indent=1).encode()
            return self.answer(200, data, "application/json")
        record = {"method": self.command, "url": self.path,
                  "x_binu": self.headers.get_all("X-Binu") or [],
                  "x_binu_context": [decode(v, True) for v in self.headers.get_all("X-Binu-Context") or []]}
        if own and body:
            record["body"] = decode(body, False)
        with lock:
            records.append(record)
        if own:
            return self.answer(200)
        if image:
            m = re.match(r"/image/fetch/(?:[^/]*/)?(https?://.+)", url.path + ("?" + url.query if url.query else ""))
            if not m:
                return self.answer(404, b"no image URL", "text/plain")
            return self.forward("GET", m.group(1), b"")
        self.forward(self.command, self.path, body)

    def forward(self, method, target, body):
        url = urlsplit(target)
        headers = {k: v for k, v in self.headers.items()
                   if k.lower() not in HOP and not k.lower().startswith("x-binu")}
        headers["Host"] = url.netloc
        try:
            if url.scheme == "https":
                conn = http.client.HTTPSConnection(url.hostname, url.port or 443, timeout=10)
            else:
                conn = http.client.HTTPConnection(HOSTS.get(url.hostname, url.hostname), url.port or 80, timeout=10)
            path = url.path or "/"
            conn.request(method, path + ("?" + url.query if url.query else ""), body or None, headers)
            resp = conn.getresponse()
            data = resp.read()
            conn.close()
        except OSError as e:
            return self.answer(502, str(e).encode(), "text/plain")
        keep = [(k, v) for k, v in resp.getheaders() if k.lower() not in HOP]
        self.answer(resp.status, data, None, keep, resp.reason)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_any


class Content(Handler):
    def handle_any(self):
        self.body()
        url = urlsplit(self.path)
        m = re.fullmatch(r"/status/(\d{3})", url.path)
        if m:
            reason = parse_qs(url.query).get("reason", [None])[0]
            return self.answer(int(m.group(1)), reason=reason)
        if url.path == "/echo":
            return self.answer(200, json.dumps(dict(self.headers.items())).encode(), "application/json")
        path = os.path.normpath(os.path.join(CONTENT, url.path.lstrip("/")))
        ext = path.rsplit(".", 1)[-1].lower()
        if self.command not in ("GET", "HEAD") or not path.startswith(CONTENT + os.sep) \
                or not os.path.isfile(path) or ext not in TYPES:
            return self.answer(404, b"not found", "text/plain")
        with open(path, "rb") as f:
            self.answer(200, f.read(), TYPES[ext])

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_any


def main():
    signal.pthread_sigmask(signal.SIG_BLOCK, {signal.SIGTERM, signal.SIGINT})
    servers = [ThreadingHTTPServer(("127.0.0.1", PROXY_PORT), Proxy),
               ThreadingHTTPServer((CONTENT_HOST, int(CONTENT_PORT or 80)), Content)]
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print(f"stub servers ready: proxy and image server 127.0.0.1:{PROXY_PORT}, content server "
          f"{CONTENT_HOST}:{CONTENT_PORT or 80}", flush=True)
    signal.sigwait({signal.SIGTERM, signal.SIGINT})  # then exit: the serving threads are daemons


if __name__ == "__main__":
    sys.exit(main())
