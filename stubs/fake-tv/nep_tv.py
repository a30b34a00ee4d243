#!/usr/bin/env python3
"""Nep-tv: stand-in for a DLNA media renderer (a smart TV) for kijkdoos' cast code (player/dlna).

It plays nothing. It answers SSDP M-SEARCH for MediaRenderer/AVTransport, serves its device
description (UDN uuid:kijkdoos-nep-<n>), and handles the AVTransport, RenderingControl and
ConnectionManager SOAP actions the code sends. On Play it fetches the CurrentURI (as a TV would),
keeps a real-time position clock over the media length it is told (DIDL res@duration, else what
ffprobe finds in the media, else --lengte) and stops at the end. GET /test/afstandsbediening-stop
stops it as its remote would.

  python3 stubs/fake-tv/nep_tv.py --naam "Nep TV" [--nummer 1] [--adres 127.0.0.1]
      [--http-poort 0] [--ssdp-poort 1900] [--lengte 60] [--multicast] [--fout-zonder-media]

Without --multicast the SSDP socket listens unicast on --adres (tests search 127.0.0.1:<port>).
--multicast joins 239.255.255.250 on every interface and is refused where other interfaces than
those of stubs/fake-tv/netns-run.sh (lo, kd0, kd1) exist: use that script.
The first output line names the ports.
"""
import argparse, socket, struct, subprocess, sys, threading, time, urllib.request
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

GROUP = "239.255.255.250"
MR = "urn:schemas-upnp-org:device:MediaRenderer:1"
AVT = "urn:schemas-upnp-org:service:AVTransport:1"
RC = "urn:schemas-upnp-org:service:RenderingControl:1"
CM = "urn:schemas-upnp-org:service:ConnectionManager:1"
SINK = ",".join("http-get:*:%s:*" % m for m in (
    "video/mp4", "video/x-matroska", "video/x-mkv", "video/mp2t", "video/mpeg", "video/x-msvideo",
    "video/quicktime", "video/webm", "application/vnd.apple.mpegurl"))


def hms(ms):
    s = max(0, int(ms)) // 1000
    return "%d:%02d:%02d" % (s // 3600, s // 60 % 60, s % 60)


def parse_hms(t):
    h, m, s = t.strip().split(":")
    return int((int(h) * 3600 + int(m) * 60 + float(s)) * 1000)


class Fault(Exception):
    def __init__(self, code, text):
        self.code, self.text = code, text


class Tv:
    """Transport state with a clock: position = pos + time played since `since` while PLAYING."""

    def __init__(self, length_ms, fault_without_media=False):
        self.lock = threading.Lock()
        self.default_length = length_ms
        self.fault_without_media = fault_without_media
        self.state, self.status = "NO_MEDIA_PRESENT", "OK"
        self.uri, self.meta, self.length = "", "", 0
        self.pos, self.since = 0, 0.0
        self.volume, self.mute = 20, False

    def now(self):
        """Position now; reaching the end stops playback as a TV does."""
        if self.state == "PLAYING":
            p = self.pos + int((time.monotonic() - self.since) * 1000)
            if self.length and p >= self.length:
                self.state, self.pos = "STOPPED", 0
                log("einde van de media")
                return 0
            return p
        return self.pos

    def go(self, state):
        self.pos, self.since, self.state = self.now(), time.monotonic(), state

    def fetch(self, uri):
        """GET the media like a TV and learn its length; a failure ends in STOPPED with ERROR_OCCURRED."""
        if not self.length:
            length = self.probe(uri)
            with self.lock:
                if self.uri == uri and not self.length:
                    self.length = length
        try:
            with urllib.request.urlopen(urllib.request.Request(uri, headers={"User-Agent": "nep-tv"}), timeout=10) as r:
                got = 0
                while got < 4 << 20 and (b := r.read(65536)):
                    got += len(b)
            log("media opgehaald: %d bytes" % got)
        except Exception as e:
            log("media ophalen mislukt: %s" % e)
            with self.lock:
                if self.uri == uri:
                    self.state, self.status, self.pos = "STOPPED", "ERROR_OCCURRED", 0

    def probe(self, uri):
        """The media's length in ms from ffprobe, else the --lengte default."""
        try:
            out = subprocess.run(["ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", uri],
                                 capture_output=True, text=True, timeout=20).stdout
            ms = int(float(out) * 1000)
            log("lengte van de media: %s" % hms(ms))
            return ms
        except (OSError, subprocess.SubprocessError, ValueError):
            log("lengte onbekend, --lengte geldt")
            return self.default_length

    def action(self, service, name, a):
        with self.lock:
            p = self.now()
            if service == "AVTransport":
                if name == "SetAVTransportURI":
                    self.uri, self.meta = a.get("CurrentURI", ""), a.get("CurrentURIMetaData", "")
                    self.length = self.told_length(self.meta)
                    self.state, self.status, self.pos = "STOPPED", "OK", 0
                    return {}
                if name == "Play":
                    if not self.uri:
                        raise Fault(701, "Transition not available")
                    if self.state == "STOPPED":
                        self.status = "OK"
                        threading.Thread(target=self.fetch, args=(self.uri,), daemon=True).start()
                    self.go("PLAYING")
                    return {}
                if name == "Pause":
                    if self.state != "PLAYING":
                        raise Fault(701, "Transition not available")
                    self.go("PAUSED_PLAYBACK")
                    return {}
                if name == "Stop":
                    if self.uri:
                        self.state, self.pos = "STOPPED", 0
                    return {}
                if name == "Seek":
                    if a.get("Unit") not in ("REL_TIME", "ABS_TIME"):
                        raise Fault(710, "Seek mode not supported")
                    if self.state not in ("PLAYING", "PAUSED_PLAYBACK"):
                        raise Fault(701, "Transition not available")
                    try:
                        target = parse_hms(a.get("Target", ""))
                    except ValueError:
                        raise Fault(711, "Illegal seek target")
                    if self.length and target > self.length:
                        raise Fault(711, "Illegal seek target")
                    self.pos, self.since = target, time.monotonic()
                    return {}
                if name == "GetTransportInfo":
                    if self.fault_without_media and not self.uri:
                        raise Fault(501, "Action Failed")
                    return {"CurrentTransportState": self.state, "CurrentTransportStatus": self.status,
                            "CurrentSpeed": "1"}
                if name == "GetPositionInfo":
                    return {"Track": "1" if self.uri else "0", "TrackDuration": hms(self.length),
                            "TrackMetaData": self.meta, "TrackURI": self.uri, "RelTime": hms(p),
                            "AbsTime": hms(p), "RelCount": "2147483647", "AbsCount": "2147483647"}
            elif service == "RenderingControl":
                if name == "GetVolume":
                    return {"CurrentVolume": str(self.volume)}
                if name == "SetVolume":
                    v = a.get("DesiredVolume", "")
                    if not v.isdigit() or int(v) > 100:
                        raise Fault(402, "Invalid Args")
                    self.volume = int(v)
                    return {}
                if name == "GetMute":
                    return {"CurrentMute": "1" if self.mute else "0"}
                if name == "SetMute":
                    self.mute = a.get("DesiredMute", "").lower() in ("1", "true")
                    return {}
            elif service == "ConnectionManager" and name == "GetProtocolInfo":
                return {"Source": "", "Sink": SINK}
        raise Fault(401, "Invalid Action")

    def told_length(self, meta):
        try:
            for el in ET.fromstring(meta).iter():
                if el.tag.endswith("}res") and el.get("duration"):
                    return parse_hms(el.get("duration"))
        except (ET.ParseError, ValueError):
            pass
        return 0

    def remote_stop(self):
        with self.lock:
            self.now()
            if self.uri:
                self.state, self.pos = "STOPPED", 0


def description(args):
    services = "".join(
        "<service><serviceType>%s</serviceType><serviceId>urn:upnp-org:serviceId:%s</serviceId>"
        "<controlURL>ctl/%s</controlURL><eventSubURL>evt/%s</eventSubURL><SCPDURL>scpd/%s.xml</SCPDURL></service>"
        % (t, n, n, n, n) for t, n in ((AVT, "AVTransport"), (RC, "RenderingControl"), (CM, "ConnectionManager")))
    return ('<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0">'
            "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
            "<deviceType>%s</deviceType><friendlyName>%s</friendlyName><manufacturer>Nep</manufacturer>"
            "<modelName>Nep-tv</modelName><modelNumber>%d</modelNumber><UDN>uuid:kijkdoos-nep-%d</UDN>"
            "<serviceList>%s</serviceList></device></root>"
            % (MR, escape(args.naam), args.nummer, args.nummer, services))


def soap_reply(service, name, out):
    body = "".join("<%s>%s</%s>" % (k, escape(v), k) for k, v in out.items())
    return ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
            's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:%sResponse '
            'xmlns:u="urn:schemas-upnp-org:service:%s:1">%s</u:%sResponse></s:Body></s:Envelope>'
            % (name, service, body, name))


def soap_fault(f):
    return ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
            's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><s:Fault>'
            "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
            '<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>%d</errorCode>'
            "<errorDescription>%s</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"
            % (f.code, escape(f.text)))


def log(s):
    sys.stdout.write("nep-tv: %s\n" % s)
    sys.stdout.flush()


def handler(tv, args):
    class H(BaseHTTPRequestHandler):
        def reply(self, code, text, ctype="text/xml; charset=\"utf-8\""):
            data = text.encode()
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            if self.path == "/beschrijving.xml":
                self.reply(200, description(args))
            elif self.path == "/test/afstandsbediening-stop":
                tv.remote_stop()
                log("gestopt met de afstandsbediening")
                self.reply(200, "gestopt\n", "text/plain")
            else:
                self.reply(404, "")

        def do_POST(self):
            service = self.path.rsplit("/", 1)[-1]
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            try:
                call = next(iter(ET.fromstring(body).find("{http://schemas.xmlsoap.org/soap/envelope/}Body")))
                name = call.tag.rsplit("}", 1)[-1]
                a = {c.tag.rsplit("}", 1)[-1]: c.text or "" for c in call}
            except (ET.ParseError, TypeError, StopIteration):
                return self.reply(500, soap_fault(Fault(402, "Invalid Args")))
            try:
                out = tv.action(service, name, a)
                if not name.startswith("Get"):
                    log("%s %s" % (name, " ".join("%s=%s" % kv for kv in a.items() if kv[0] != "CurrentURIMetaData")))
                self.reply(200, soap_reply(service, name, out))
            except Fault as f:
                log("%s -> fout %d" % (name, f.code))
                self.reply(500, soap_fault(f))

        def log_message(self, *a):
            pass
    return H


def ssdp(sock, args, http_port):
    sts = {MR, AVT, RC, CM, "upnp:rootdevice", "uuid:kijkdoos-nep-%d" % args.nummer}
    while True:
        data, peer = sock.recvfrom(8192)
        lines = data.decode("utf-8", "replace").split("\r\n")
        if not lines[0].upper().startswith("M-SEARCH"):
            continue
        h = {l.split(":", 1)[0].strip().upper(): l.split(":", 1)[1].strip() for l in lines[1:] if ":" in l}
        st = h.get("ST", "")
        if st == "ssdp:all":
            st = MR
        if st not in sts:
            continue
        usn = "uuid:kijkdoos-nep-%d" % args.nummer + ("" if st.startswith("uuid:") else "::" + st)
        msg = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
               "LOCATION: http://%s:%d/beschrijving.xml\r\nSERVER: Linux/1 UPnP/1.0 nep-tv/1.0\r\n"
               "ST: %s\r\nUSN: %s\r\n\r\n" % (args.adres, http_port, st, usn))
        sock.sendto(msg.encode(), peer)


def main():
    ap = argparse.ArgumentParser(description="Nep-tv: DLNA-renderer-stand-in")
    ap.add_argument("--naam", default="Nep TV")
    ap.add_argument("--nummer", type=int, default=1)
    ap.add_argument("--adres", default="127.0.0.1")
    ap.add_argument("--http-poort", type=int, default=0)
    ap.add_argument("--ssdp-poort", type=int, default=1900)
    ap.add_argument("--lengte", type=int, default=60, help="seconden, als metadata en media geen duur geven")
    ap.add_argument("--multicast", action="store_true")
    ap.add_argument("--fout-zonder-media", action="store_true",
                    help="GetTransportInfo geeft fout 501 zolang er geen media is, zoals sommige tv's")
    args = ap.parse_args()
    if args.multicast and {n for _, n in socket.if_nameindex()} - {"lo", "kd0", "kd1"}:
        sys.exit("nep-tv: --multicast alleen in een eigen netwerk-namespace (stubs/fake-tv/netns-run.sh)")
    tv = Tv(args.lengte * 1000, args.fout_zonder_media)
    http = ThreadingHTTPServer((args.adres, args.http_poort), handler(tv, args))
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    if args.multicast:
        sock.bind(("", args.ssdp_poort))
        for index, _ in socket.if_nameindex():
            try:
                sock.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                                struct.pack("4s4si", socket.inet_aton(GROUP), socket.inet_aton("0.0.0.0"), index))
            except OSError:
                pass
    else:
        sock.bind((args.adres, args.ssdp_poort))
    threading.Thread(target=ssdp, args=(sock, args, http.server_address[1]), daemon=True).start()
    log('"%s" uuid:kijkdoos-nep-%d HTTP %d SSDP %d' % (args.naam, args.nummer, http.server_address[1],
                                                       sock.getsockname()[1]))
    try:
        http.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
