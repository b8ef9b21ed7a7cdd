#!/usr/bin/env python3
"""Stand-in for the karting timing server that TimeControl Remote drives.

It serves only the two calls the app makes, on 127.0.0.1 and the port given on the command line:
GET /api/remote (the live state) and POST /api/remote/command (start, stop or reset a session).
The track and the sessions, each with its duration and its drivers' lap times, come from a JSON
data file; a started session's clock runs in real time, and its standings hold the laps that each
driver has completed by then.

    python3 stubs/timing_server.py 8088 stubs/sessions.json
"""
import json
import math
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

data = json.load(open(sys.argv[2], encoding="utf-8"))
sessions = {session["id"]: session for session in data["sessions"]}
runs = {}  # session id -> [start, end]: monotonic seconds, end None while the session runs
current = ""
lock = threading.Lock()


def elapsed(session_id, now):
    """Seconds run by the session; a run that reaches its duration ends by itself."""
    run = runs[session_id]
    duration = sessions[session_id]["durationSeconds"]
    if run[1] is None and now - run[0] >= duration:
        run[1] = run[0] + duration
    return (now if run[1] is None else run[1]) - run[0]


def running(now):
    """Whether the current session runs."""
    if current not in runs:
        return False
    elapsed(current, now)  # ends a run that has used up its time
    return runs[current][1] is None


def standings(session_id, now):
    rows = []
    if session_id in runs:
        limit = elapsed(session_id, now) * 1000
        for driver in sessions[session_id]["drivers"]:
            done, total = [], 0
            for lap in driver["laps"]:
                total += lap
                if total > limit:
                    break
                done.append(lap)
            if done:
                rows.append({"kart": driver["kart"], "driver": driver["name"], "laps": len(done), "bestLapMilliseconds": min(done)})
    rows.sort(key=lambda row: (-row["laps"], row["bestLapMilliseconds"]))
    for position, row in enumerate(rows, 1):
        row["position"] = position
    return rows


def state():
    now = time.monotonic()
    ran = current in runs
    seconds = elapsed(current, now) if ran else 0
    live = running(now)
    return {
        "track": data["track"],
        "running": live,
        "currentSessionId": current,
        "remainingSeconds": math.ceil(sessions[current]["durationSeconds"] - seconds) if ran else 0,
        "flag": "GREEN" if live else "CHECKERED" if ran else "READY",
        "sessions": [{"id": s["id"], "name": s["name"], "participants": len(s["drivers"])} for s in data["sessions"]],
        "standings": standings(current, now),
    }


def command(action, session_id):
    """Carries out a command; returns an error's status and message, or None when it was done."""
    global current
    if session_id not in sessions:
        return 404, "unknown session: %s" % session_id
    live = running(time.monotonic())
    if action == "start":
        if live:
            return 409, "a session is already running"
        current = session_id
        runs[session_id] = [time.monotonic(), None]
    elif action == "stop":
        if not live:
            return 409, "no session is running"
        runs[current][1] = time.monotonic()
    elif action == "reset":
        runs.pop(session_id, None)
    else:
        return 409, "unknown action: %s" % action
    return None


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, kind):
        payload = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        if self.path != "/api/remote":
            return self.reply(404, "not found", "text/plain")
        with lock:
            self.reply(200, json.dumps(state()), "application/json")

    def do_POST(self):
        if self.path != "/api/remote/command":
            return self.reply(404, "not found", "text/plain")
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            action, session_id = body.get("action"), body.get("sessionId")
        except (ValueError, AttributeError):
            return self.reply(400, "the body must be a JSON object", "text/plain")
        with lock:
            error = command(action, session_id)
            if error:
                return self.reply(*error, "text/plain")
            self.reply(200, json.dumps(state()), "application/json")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
