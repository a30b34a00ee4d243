#!/usr/bin/env python3
"""Stand-in for the TV service (IPTV account server) that the program logs in to.

Answers GET /player_api.php?username=..&password=..[&action=..] for the actions XtreamClient sends
(login info; vod/series/live categories; streams per category or all; get_vod_info; get_series_info;
get_short_epg; get_simple_data_table), computed from a catalogue file, and serves the stream paths
/movie/, /series/, /live/ (.ts and .m3u8) and /timeshift/ from local test clips with Range support,
each with the content type of its container.
active_cons counts the user's open streams (a stream is open until its connection closes; an HLS
stream until 10 s after its last request); a new stream beyond max_connections is refused (403),
a wrong password gets auth 0 (an inactive account its status), and both get 401 on the stream paths.

    python3 stubs/tv-service/tv_service.py [--port 8123] [--catalogue FILE] [--clip FILE --clip-seconds N]

Without --clip two test clips are made with ffmpeg at start (kept in the temp folder): a 3-minute MKV
for films and episodes (seekable, with its length) and a 10 s MPEG-TS clip for live and timeshift.
Listens on 127.0.0.1 only and prints "listening on 127.0.0.1:PORT" (port 0 picks a free one).
"""
import argparse, base64, json, math, os, re, subprocess, tempfile, threading, time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from zoneinfo import ZoneInfo

SLOT = 30 * 60          # every programme lasts half an hour
HLS_LINGER = 10         # an HLS stream counts as open this long after its last request
FILM_SECONDS = 180      # length of the film and episode clip
TYPES = {".mkv": "video/x-matroska", ".mp4": "video/mp4", ".ts": "video/mp2t"}

args = None
cat = {}
clip_lock = threading.Lock()
streams = {}            # (user, kind, id) -> [open responses, last request time, is hls]
streams_lock = threading.Lock()


def account(q):
    user, pw = q.get("username", [""])[0], q.get("password", [""])[0]
    return next((a for a in cat["accounts"] if a["username"] == user and a["password"] == pw), None)


def is_open(entry, now):
    return entry[0] > 0 or (entry[2] and now - entry[1] < HLS_LINGER)


def active_cons(user):
    """Streams of user now open; call with streams_lock held."""
    now = time.time()
    return sum(1 for key, entry in streams.items() if key[0] == user and is_open(entry, now))


def user_info(a):
    exp = int(time.time()) + a["days_left"] * 86400
    return {"username": a["username"], "password": a["password"], "message": "", "auth": 1,
            "status": a["status"], "exp_date": str(exp), "is_trial": "0",
            "active_cons": str(locked(active_cons, a["username"])),
            "created_at": str(exp - 365 * 86400), "max_connections": str(a["max_connections"]),
            "allowed_output_formats": ["m3u8", "ts"]}


def locked(f, *a):
    with streams_lock:
        return f(*a)


def added(item):
    return str(int(time.time()) - item["days_ago"] * 86400 - 3600)


def release(item):
    return "%d-03-01" % (datetime.now().year - item["years_ago"])


def categories(kind):
    return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in cat[kind]["categories"]]


def vod_stream(i, n):
    return {"num": n, "name": i["name"], "stream_type": "movie", "stream_id": int(i["id"]),
            "stream_icon": "", "rating": i["rating"], "added": added(i), "category_id": i["category"],
            "container_extension": i["ext"], "releaseDate": release(i)}


def series_entry(i, n):
    return {"num": n, "name": i["name"], "series_id": int(i["id"]), "cover": "", "plot": i["plot"],
            "genre": i["genre"], "releaseDate": release(i), "last_modified": added(i),
            "rating": i["rating"], "category_id": i["category"]}


def live_stream(c, n):
    return {"num": n, "name": c["name"], "stream_type": "live", "stream_id": int(c["id"]),
            "stream_icon": "", "epg_channel_id": c["epg"], "added": "1600000000", "category_id": c["category"],
            "tv_archive": 1 if c["archive_days"] else 0, "tv_archive_duration": c["archive_days"]}


def listed(items, q, make):
    want = q.get("category_id", [None])[0]
    return [make(i, n + 1) for n, i in enumerate(items) if want in (None, "", i["category"])]


def episodes(s):
    return {season: [{"id": episode_id(s, season, n), "episode_num": n, "title": "%s - S%02dE%02d - %s" % (
                          s["name"], int(season), n, title), "container_extension": s["ext"], "season": int(season),
                      "info": {"movie_image": "", "plot": "%s, aflevering %d." % (title, n), "duration": "00:45:00"}}
                     for n, title in enumerate(titles, 1)]
            for season, titles in s["seasons"].items()}


def episode_id(s, season, n):
    return "%s%02d%02d" % (s["id"], int(season), n)


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def programmes(c, frm, to):
    """Half-hour programmes of channel c overlapping [frm, to), titles cycling through its list."""
    tz, out = ZoneInfo(cat["timezone"]), []
    for slot in range(frm // SLOT, -(-to // SLOT)):
        start, title = slot * SLOT, c["programmes"][slot % len(c["programmes"])]
        fmt = lambda t: datetime.fromtimestamp(t, tz).strftime("%Y-%m-%d %H:%M:%S")
        out.append({"id": str(slot), "epg_id": c["epg"], "title": b64(title), "lang": "nl",
                    "start": fmt(start), "end": fmt(start + SLOT),
                    "description": b64("%s op %s" % (title, c["name"])), "channel_id": c["epg"],
                    "start_timestamp": str(start), "stop_timestamp": str(start + SLOT)})
    return out


def find(items, ident):
    return next((i for i in items if i["id"] == str(ident)), None)


def api(q):
    a = account(q)
    if a is None:
        return {"user_info": {"auth": 0}}
    action, now = q.get("action", [None])[0], int(time.time())
    if action is None:
        return {"user_info": user_info(a), "server_info": {
            "url": "127.0.0.1", "port": str(args.port), "server_protocol": "http", "timezone": cat["timezone"],
            "timestamp_now": now, "time_now": datetime.now(ZoneInfo(cat["timezone"])).strftime("%Y-%m-%d %H:%M:%S")}}
    if action == "get_vod_categories": return categories("vod")
    if action == "get_series_categories": return categories("series")
    if action == "get_live_categories": return categories("live")
    if action == "get_vod_streams": return listed(cat["vod"]["items"], q, vod_stream)
    if action == "get_series": return listed(cat["series"]["items"], q, series_entry)
    if action == "get_live_streams": return listed(cat["live"]["channels"], q, live_stream)
    if action == "get_vod_info":
        m = find(cat["vod"]["items"], q.get("vod_id", [""])[0])
        if m is None: return {"info": [], "movie_data": []}
        return {"info": {"name": m["name"], "o_name": m["name"], "movie_image": "", "backdrop_path": [],
                         "plot": m["plot"], "genre": m["genre"], "cast": "", "director": "",
                         "releasedate": release(m), "duration": m["duration"], "rating": m["rating"],
                         "country": "NL", "age": "12", "youtube_trailer": m.get("trailer", "")},
                "movie_data": {"stream_id": int(m["id"]), "name": m["name"], "added": added(m),
                               "category_id": m["category"], "container_extension": m["ext"]}}
    if action == "get_series_info":
        s = find(cat["series"]["items"], q.get("series_id", [""])[0])
        if s is None: return {"seasons": [], "info": [], "episodes": []}
        return {"seasons": [{"season_number": int(n), "name": "Seizoen " + n, "episode_count": len(e)}
                            for n, e in s["seasons"].items()],
                "info": {"name": s["name"], "cover": "", "backdrop_path": [], "plot": s["plot"], "genre": s["genre"],
                         "cast": "", "director": "", "releaseDate": release(s), "rating": s["rating"],
                         "youtube_trailer": ""},
                "episodes": episodes(s)}
    if action in ("get_short_epg", "get_simple_data_table"):
        c = find(cat["live"]["channels"], q.get("stream_id", [""])[0])
        if c is None: return {"epg_listings": []}
        if action == "get_short_epg":
            return {"epg_listings": programmes(c, now, now + 24 * 3600)[:int(q.get("limit", ["4"])[0])]}
        rows = programmes(c, now - max(c["archive_days"], 1) * 86400, now + 86400)
        for r in rows:
            r["now_playing"] = 1 if int(r["start_timestamp"]) <= now < int(r["stop_timestamp"]) else 0
            r["has_archive"] = 1 if c["archive_days"] and int(r["stop_timestamp"]) <= now else 0
        return {"epg_listings": rows}
    return []


def clip_path(film):
    """The --clip file, else the film clip (MKV) or the live clip (MPEG-TS), made if missing."""
    if args.clip: return args.clip
    name, seconds, fmt = ("film.mkv", FILM_SECONDS, "matroska") if film else ("clip.ts", 10, "mpegts")
    path = os.path.join(tempfile.gettempdir(), "kijkdoos-tv-service-" + name)
    part = "%s.%d.part" % (path, os.getpid())
    with clip_lock:
        if not os.path.exists(path):
            subprocess.run(["ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                            "testsrc=size=320x180:rate=25", "-f", "lavfi", "-i", "sine=frequency=440",
                            "-t", str(seconds), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                            "-c:a", "aac", "-f", fmt, part], check=True)
            os.replace(part, path)
    return path


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        if args.verbose: super().log_message(fmt, *a)

    def send(self, code, body, ctype="application/json"):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD": self.wfile.write(data)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/player_api.php":
            return self.send(200, json.dumps(api(parse_qs(url.query, keep_blank_values=True))))
        m = re.fullmatch(r"/(movie|series|live)/([^/]+)/([^/]+)/(\d+)(?:\.(\w+))?", url.path) or \
            re.fullmatch(r"/(timeshift)/([^/]+)/([^/]+)/(\d+)/(\d{4}-\d\d-\d\d:\d\d-\d\d)/(\d+)\.(\w+)", url.path)
        if not m: return self.send(404, "niet gevonden", "text/plain")
        kind, user, pw = m.group(1), m.group(2), m.group(3)
        a = account({"username": [user], "password": [pw]})
        if a is None or a["status"] != "Active": return self.send(401, "geen toegang", "text/plain")
        if kind == "timeshift":
            minutes, stamp, ident, ext = int(m.group(4)), m.group(5), m.group(6), m.group(7)
        else:
            ident, ext = m.group(4), m.group(5) or "ts"
        if not self.exists(kind, ident): return self.send(404, "onbekende stream", "text/plain")
        key = (user, kind, ident)
        if ext == "m3u8":
            if not self.admit(key, True): return self.send(403, "alle verbindingen in gebruik", "text/plain")
            seconds = args.clip_seconds
            if kind == "timeshift":
                start = datetime.strptime(stamp, "%Y-%m-%d:%H-%M").replace(tzinfo=ZoneInfo(cat["timezone"])).timestamp()
                ready = min(minutes * 60, time.time() - start)
                if ready <= 0: return self.send(404, "nog niet uitgezonden", "text/plain")
                first, count, done = 0, math.ceil(ready / seconds), start + minutes * 60 <= time.time()
            else:
                first, count, done = int(time.time() // seconds) - 2, 3, False
            lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % seconds,
                     "#EXT-X-MEDIA-SEQUENCE:%d" % first]
            for n in range(first, first + count):
                lines += ["#EXT-X-DISCONTINUITY", "#EXTINF:%d.0," % seconds, "%s.ts?seg=%d" % (ident, n)]
            return self.send(200, "\n".join(lines + (["#EXT-X-ENDLIST"] if done else [])) + "\n",
                             "application/vnd.apple.mpegurl")
        self.stream(key, kind in ("live", "timeshift") and "seg" in url.query)

    def exists(self, kind, ident):
        if kind == "movie": return find(cat["vod"]["items"], ident) is not None
        if kind == "series":
            return any(ident == episode_id(s, season, n) for s in cat["series"]["items"]
                       for season, titles in s["seasons"].items() for n in range(1, len(titles) + 1))
        c = find(cat["live"]["channels"], ident)
        return c is not None and (kind == "live" or c["archive_days"] > 0)

    def setup(self):
        super().setup()
        self.held = []  # progressive streams on this connection: open until the connection closes

    def finish(self):
        with streams_lock:
            for key in self.held:
                streams[key][0] -= 1
                streams[key][1] = time.time()
        super().finish()

    def admit(self, key, hls):
        """Registers a request for stream key; False when it would open one stream too many."""
        a = next(a for a in cat["accounts"] if a["username"] == key[0])
        with streams_lock:
            now, entry = time.time(), streams.get(key)
            if not (entry and is_open(entry, now)) and active_cons(key[0]) >= a["max_connections"]: return False
            entry = streams.setdefault(key, [0, now, hls])
            entry[1], entry[2] = now, hls
            if not hls and key not in self.held:
                entry[0] += 1
                self.held.append(key)
            return True

    def stream(self, key, segment):
        """Serves the clip with Range; a live .ts without ?seg repeats it in real time until the client leaves."""
        if not self.admit(key, segment): return self.send(403, "alle verbindingen in gebruik", "text/plain")
        try:
            path = clip_path(key[1] in ("movie", "series"))
        except (OSError, subprocess.CalledProcessError) as e:
            return self.send(503, "geen testclip: %s" % e, "text/plain")
        size = os.path.getsize(path)
        first, last = 0, size - 1
        r = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        endless = key[1] == "live" and not segment
        partial = bool(r and (r.group(1) or r.group(2))) and not endless
        if partial:
            if r.group(1):
                first, last = int(r.group(1)), min(int(r.group(2) or size - 1), size - 1)
            else:
                first = max(0, size - int(r.group(2)))
            if first > last:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.send_header("Content-Length", "0")
                return self.end_headers()
        self.send_response(206 if partial else 200)
        self.send_header("Content-Type", TYPES.get(os.path.splitext(path)[1].lower(), "application/octet-stream"))
        if endless:
            self.close_connection = True
        else:
            self.send_header("Accept-Ranges", "bytes")
            self.send_header("Content-Length", str(last - first + 1))
        if partial: self.send_header("Content-Range", "bytes %d-%d/%d" % (first, last, size))
        self.end_headers()
        if self.command == "HEAD": return
        try:
            with open(path, "rb") as f:
                while True:
                    began = time.time()
                    f.seek(first)
                    left = last - first + 1
                    while left > 0:
                        chunk = f.read(min(65536, left))
                        self.wfile.write(chunk)
                        left -= len(chunk)
                    if not endless: return
                    time.sleep(max(0.0, args.clip_seconds - (time.time() - began)))
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True


def main():
    global args, cat
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description="TV-service stand-in")
    p.add_argument("--port", type=int, default=8123)
    p.add_argument("--catalogue", default=os.path.join(here, "catalogue.json"))
    p.add_argument("--clip")
    p.add_argument("--clip-seconds", type=int, default=10)
    p.add_argument("--verbose", action="store_true")
    args = p.parse_args()
    with open(args.catalogue, encoding="utf-8") as f:
        cat = json.load(f)
    for film in (True, False):  # made before listening: a player's first request must not wait on ffmpeg
        try: clip_path(film)
        except (OSError, subprocess.CalledProcessError): pass  # the stream paths answer 503 then
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    args.port = server.server_address[1]
    print("listening on 127.0.0.1:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
