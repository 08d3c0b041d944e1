# The app's side of the session-manager runtime: SessionService calls run with the options as JSON
# on its worker thread, and stop when it is stopped.
import json
import sys
import threading

import session_runtime
from com.welvilin.sessionmanager import SessionLog, SessionRuntime

_stopping = threading.Event()


class _LogWriter(object):
    """Hands each whole line that is written to SessionLog."""

    def __init__(self):
        self.pending = ""

    def write(self, text):
        lines = (self.pending + text).split("\n")
        self.pending = lines.pop()
        for line in lines:
            SessionLog.append(line)

    def flush(self):
        if self.pending:
            SessionLog.append(self.pending)
            self.pending = ""


def run(options_json):
    options = json.loads(options_json)
    _stopping.clear()
    SessionLog.clear()
    saved = sys.stdout, sys.stderr
    sys.stdout = sys.stderr = _LogWriter()
    SessionRuntime.markRunning()
    try:
        session_runtime.run(options, _stopping)
    finally:
        sys.stdout.flush()
        sys.stdout, sys.stderr = saved


def stop():
    _stopping.set()
