#!/usr/bin/env python3
"""Stand-in for the audio screens' track server, which is outside the app.

Serves the clips in stubs/audio/ (short tones made with sox) at /audio/<name>, and at
/stream/<name> an endless stream of those clips that carries ICY metadata (StreamTitle) when the
client asks for it with "Icy-MetaData: 1". Start it with: python3 stubs/audio_server.py [port]
(default 8099, the port of the screens' arrays in src/main/res/values/playlists.xml).
"""
import http.server
import os
import sys

FOLDER = os.path.join(os.path.dirname(os.path.abspath(__file__)), "audio")
META_INTERVAL = 8192


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.startswith("/audio/"):
            self.send_clip(os.path.basename(self.path))
        elif self.path.startswith("/stream/"):
            self.send_stream(os.path.basename(self.path))
        else:
            self.send_error(404)

    def send_clip(self, name):
        path = os.path.join(FOLDER, name)
        if not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as clip:
            data = clip.read()
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_stream(self, name):
        clips = sorted(f for f in os.listdir(FOLDER) if f.endswith(".wav"))
        icy = self.headers.get("Icy-MetaData") == "1"
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("icy-name", name)
        if icy:
            self.send_header("icy-metaint", str(META_INTERVAL))
        self.end_headers()
        sent = 0
        try:
            for turn in range(1000):
                clip = clips[turn % len(clips)]
                with open(os.path.join(FOLDER, clip), "rb") as f:
                    data = f.read()
                title = "%s: %s" % (name, os.path.splitext(clip)[0])
                for byte_at in range(0, len(data), 1024):
                    chunk = data[byte_at:byte_at + 1024]
                    while chunk:
                        room = META_INTERVAL - sent if icy else len(chunk)
                        self.wfile.write(chunk[:room])
                        sent += len(chunk[:room])
                        chunk = chunk[room:]
                        if icy and sent == META_INTERVAL:
                            meta = ("StreamTitle='%s';" % title).encode("utf-8")
                            meta += b"\0" * (-len(meta) % 16)
                            self.wfile.write(bytes([len(meta) // 16]) + meta)
                            sent = 0
        except (BrokenPipeError, ConnectionResetError):
            pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print("Serving %s on http://localhost:%d/" % (FOLDER, port))
    http.server.ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
