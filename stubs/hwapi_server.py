#!/usr/bin/env python3
"""Stand-in for the app's HTTPS API servers (api.healthapp/clinic/dispatch/provider.example:8181).

The real servers can't be had here. This one serves every host name on 127.0.0.1:8181 with the
self-signed certificate in hwapi.pem and computes each answer from hwapi_data.json and the request:
specialties, providers (nearest first), provider details, news, alerts and sound uploads. It stands
in for the licence (activation) server too, which always refuses: no key, setting or date passes it.

    python3 stubs/hwapi_server.py [--port 8181] [--store DIR]

Each alert, activation request and stored sound is recorded as a line on standard output.
"""
import argparse
import email
import email.policy
import json
import math
import os
import secrets
import ssl
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PREFIX = "/hwapi/v1/"
ALERT_FIELDS = ("deviceId", "systemId", "alertCode", "latitude", "longitude")

with open(os.path.join(HERE, "hwapi_data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
SPECIALTIES = {s["id"]: s for s in DATA["specialties"]}
issued = set()
issued_lock = threading.Lock()
store_dir = None


def distance(lat1, lon1, lat2, lon2):
    """Great-circle distance in metres, to a tenth of a metre."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return round(2 * 6371000 * math.asin(math.sqrt(a)), 1)


def error(status, code, msg):
    return status, {"errorCode": code, "errorMsg": msg}


class Handler(BaseHTTPRequestHandler):

    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urlsplit(self.path)
        if not url.path.startswith(PREFIX):
            return None, []
        return url.path[len(PREFIX):].strip("/").split("/"), parse_qs(url.query)

    def do_GET(self):
        parts, query = self.route()
        try:
            self.reply(*self.answer_get(parts or [""], query))
        except (ValueError, KeyError, IndexError):
            self.reply(*error(400, 400, "Μη έγκυρο αίτημα"))

    def answer_get(self, parts, query):
        domains = [int(d) for d in query.get("domain", [])]
        here = [float(query[k][0]) for k in ("latitude", "longitude") if k in query]
        if parts[0] == "specialties" and len(parts) == 2:
            category = int(parts[1])
            return 200, [{"id": s["id"], "description": s["description"]}
                         for d in domains for s in DATA["specialties"]
                         if s["category"] == category and d in s["domains"]]
        if parts[0] == "provider" and len(parts) == 3 and parts[1] == "get":
            for p in DATA["providers"]:
                if p["id"] == int(parts[2]):
                    return 200, self.provider(p, here, details=True)
            return error(404, 404, "Ο πάροχος δε βρέθηκε")
        if parts[0] == "provider" and len(parts) == 2:
            specialty = int(parts[1])
            found = [self.provider(p, here) for p in DATA["providers"]
                     if p["specialty"] == specialty and p["domain"] in domains]
            return 200, sorted(found, key=lambda p: p["distance"])
        if parts[0] == "news" and len(parts) == 2:
            domain = int(parts[1])
            news = [{k: n[k] for k in ("id", "head", "body", "date")}
                    for n in DATA["news"] if n["domain"] == domain]
            return 200, sorted(news, key=lambda n: n["date"], reverse=True)
        if parts[0] == "activate" and len(parts) == 2:
            print("activate-check refused", parts[1], flush=True)
            return self.refuse()
        return error(404, 404, "Άγνωστη διαδρομή")

    def provider(self, p, here, details=False):
        out = {k: p[k] for k in ("id", "name", "address", "postalcode", "city", "domain", "appphone")}
        out["specialty"] = SPECIALTIES[p["specialty"]]["description"]
        out["distance"] = distance(here[0], here[1], p["latitude"], p["longitude"]) if len(here) == 2 else None
        if details:
            del out["domain"]
            out.update({k: p[k] for k in ("latitude", "longitude", "details", "priphone", "altphone")})
        return out

    def refuse(self):
        return error(403, 403, "Η ενεργοποίηση απορρίφθηκε: μη έγκυρα στοιχεία πρόσβασης")

    def do_POST(self):
        parts, _ = self.route()
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        name = "/".join(parts or [])
        if name == "activate":
            print("activate refused", body.decode("utf-8", "replace"), flush=True)
            self.reply(*self.refuse())
        elif name == "alert":
            self.reply(*self.alert(body))
        elif name == "upload/sound":
            self.reply(*self.sound(body))
        else:
            self.reply(*error(404, 404, "Άγνωστη διαδρομή"))

    def alert(self, body):
        try:
            alert = json.loads(body.decode("utf-8"))
        except ValueError:
            return error(400, 400, "Μη έγκυρο μήνυμα ειδοποίησης")
        missing = [k for k in ALERT_FIELDS if alert.get(k) in (None, "")]
        if missing:
            return error(400, 401, "Λείπουν στοιχεία της ειδοποίησης: " + ", ".join(missing))
        with issued_lock:
            ref = "HW" + secrets.token_hex(4).upper()
            while ref in issued:
                ref = "HW" + secrets.token_hex(4).upper()
            issued.add(ref)
        print("alert", ref, json.dumps(alert, ensure_ascii=False), flush=True)
        return 200, {"refCode": ref}

    def sound(self, body):
        head = "Content-Type: %s\r\n\r\n" % self.headers.get("Content-Type", "")
        form = email.message_from_bytes(head.encode("latin-1") + body, policy=email.policy.HTTP)
        fields, upload = {}, None
        for part in form.iter_parts() if form.is_multipart() else []:
            if part.get_param("name", header="content-disposition") == "file":
                upload = part
            else:
                fields[part.get_param("name", header="content-disposition")] = part.get_content().strip()
        ref = fields.get("refCode")
        with issued_lock:
            known = ref in issued
        if not known:
            return error(404, 402, "Άγνωστος κωδικός αναφοράς")
        if upload is None:
            return error(400, 403, "Δεν εστάλη αρχείο ήχου")
        data = upload.get_payload(decode=True) or b""
        folder = os.path.join(store_dir, ref)
        os.makedirs(folder, exist_ok=True)
        path = os.path.join(folder, os.path.basename(upload.get_filename() or "sound"))
        with open(path, "wb") as out:
            out.write(data)
        print("sound", ref, fields.get("deviceId"), len(data), path, flush=True)
        return 200, {"refCode": ref, "size": len(data)}

    def log_message(self, fmt, *args):
        pass


def main():
    global store_dir
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8181)
    parser.add_argument("--store", default=os.path.join(tempfile.gettempdir(), "hwapi-uploads"),
                        help="folder for uploaded sound files")
    args = parser.parse_args()
    store_dir = args.store
    sys.stdout.reconfigure(encoding="utf-8")
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "hwapi.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("hwapi stand-in listening on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
