# Stand-in for the session-manager runtime, which finds data loggers and uploads their sessions to
# Inman and can't be had here: it prints its options and each new file in the scan folders, looking
# again every file_poll seconds until asked to stop.
import os


def run(options, stopping):
    print("Inman %s, team %s, driver %s, vehicle %s, series %s, session type %s, %d upload threads" % (
        options["api_url"], options["team_id"], options["driver"], options["vehicle"],
        options["series"], options["session_type"], options["upload_threads"]))
    seen = set()
    while True:
        for folder in options["scan"]:
            for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
                path = os.path.join(folder, name)
                if path not in seen and os.path.isfile(path):
                    seen.add(path)
                    print("Found %s" % path)
        if options["once"]:
            return
        stopping.wait(options["file_poll"])
        if stopping.is_set():
            return
