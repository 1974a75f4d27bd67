"""Stand-in for the app's server, so that the app runs and is tested on this machine.

python3 stubs/server.py [port]   (8080 by default)
GET  /pois?bbox=W,S,E,N   the points of interest of stubs/pois.json that lie in the box (GeoJSON)
POST /notes               form fields action=create, text, annotationType, lon, lat: keeps the note
                          in memory and answers its new id; 400 for a bad note
GET  /notes?bbox=W,S,E,N  the notes kept so far that lie in the box (GeoJSON)
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "pois.json")) as f:
    POIS = json.load(f)["features"]
notes = []


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind="text/plain"):
        data = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        features = {"/pois": POIS, "/notes": notes}.get(url.path)
        if features is None:
            return self.answer(404, "not found")
        try:
            w, s, e, n = map(float, parse_qs(url.query)["bbox"][0].split(","))
        except (KeyError, ValueError):
            return self.answer(400, "bbox=W,S,E,N wanted")
        found = [f for f in features if w <= f["geometry"]["coordinates"][0] <= e
                 and s <= f["geometry"]["coordinates"][1] <= n]
        self.answer(200, json.dumps({"type": "FeatureCollection", "features": found}), "application/json")

    def do_POST(self):
        if urlsplit(self.path).path != "/notes":
            return self.answer(404, "not found")
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        field = lambda name: form.get(name, [""])[0]
        try:
            lon, lat = float(field("lon")), float(field("lat"))
        except ValueError:
            return self.answer(400, "lon and lat must be numbers")
        if field("action") != "create" or not field("text"):
            return self.answer(400, "action=create and a text wanted")
        notes.append({"type": "Feature", "geometry": {"type": "Point", "coordinates": [lon, lat]},
                      "properties": {"text": field("text"), "featuretype": field("annotationType"),
                                     "id": len(notes) + 1}})
        self.answer(200, str(len(notes)))


if __name__ == "__main__":
    HTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
