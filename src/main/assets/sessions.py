# Lista las sesiones guardadas de los agentes en este servidor (se pasa a `python3 -`).
# Imprime {"ok": true, "sessions": [...]}, las más nuevas primero. Solo biblioteca estándar.
import glob
import json
import os

HOME = os.path.expanduser("~")
SOURCES = [
    ("claude", os.path.join(HOME, ".claude", "projects", "*", "*.jsonl")),
    ("codex", os.path.join(HOME, ".codex", "sessions", "**", "*.jsonl")),
]


def text_of(content):
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return " ".join(c.get("text", "") for c in content if isinstance(c, dict) and "text" in c)
    return ""


def read_log(path):
    """Id, carpeta y primer texto del usuario de un log JSON-lines."""
    sid, cwd, title = "", "", ""
    with open(path, encoding="utf-8", errors="replace") as f:
        for line in f:
            try:
                rec = json.loads(line)
            except ValueError:
                continue
            if not isinstance(rec, dict):
                continue
            body = rec.get("payload") if isinstance(rec.get("payload"), dict) else rec
            sid = sid or rec.get("sessionId") or (body.get("id") if rec.get("type") == "session_meta" else "") or ""
            cwd = cwd or rec.get("cwd") or body.get("cwd") or ""
            msg = body.get("message") if isinstance(body.get("message"), dict) else body
            if not title and msg.get("role") == "user":
                text = " ".join(text_of(msg.get("content")).split())
                if text and not text.startswith("<"):
                    title = text[:80]
            if sid and cwd and title:
                break
    return sid or os.path.basename(path)[:-6][-36:], cwd, title


def main():
    sessions = []
    for tool, pattern in SOURCES:
        for path in glob.glob(pattern, recursive=True):
            try:
                st = os.stat(path)
                sid, cwd, title = read_log(path)
            except OSError:
                continue
            sessions.append({"id": sid, "path": path, "tool": tool, "cwd": cwd, "title": title,
                             "mtime": int(st.st_mtime), "size": st.st_size})
    sessions.sort(key=lambda s: s["mtime"], reverse=True)
    print(json.dumps({"ok": True, "sessions": sessions}))


main()
