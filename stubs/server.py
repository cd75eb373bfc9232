#!/usr/bin/env python3
"""Stand-in for the app's list server: answers vidlist.php?id=N with category N's videos from
videos.json beside this file, and serves the other files here (thumbnails, videos).
Usage: python3 stubs/server.py [port]   (port 8080 by default, on loopback)"""
import functools, http.server, json, os, sys, urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path != "/vidlist.php":
            return super().do_GET()
        category = urllib.parse.parse_qs(url.query).get("id", [""])[0]
        with open(os.path.join(HERE, "videos.json")) as f:
            videos = json.load(f).get(category, [])
        base = "http://%s/" % self.headers.get("Host", "localhost")
        for video in videos:
            video["thum"] = base + video["thum"]
            video["song"] = base + video["song"]
        body = json.dumps({"message": videos}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    handler = functools.partial(Handler, directory=HERE)
    http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
