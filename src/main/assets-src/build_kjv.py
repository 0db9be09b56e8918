#!/usr/bin/env python3
"""Builds the bundled Bible src/main/assets/bibles/en/en_kjv (SQLite): the schema and books from
en_kjv.sql next to this script, the 31,102 verses from Debian's bible-kjv (apt-get install bible-kjv),
whose `bible -f Gen1:1-Rev22:21` prints them in canonical order, one a line, as `Ge1:1 In the ...`.
usage: python3 src/main/assets-src/build_kjv.py"""
import os
import re
import sqlite3
import subprocess

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, '..', 'assets', 'bibles', 'en', 'en_kjv')
os.makedirs(os.path.dirname(out), exist_ok=True)
if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
with open(os.path.join(here, 'en_kjv.sql'), encoding='utf-8') as f:
    db.executescript(f.read())
text = subprocess.run(['bible', '-f', 'Gen1:1-Rev22:21'], check=True, capture_output=True, text=True).stdout
book, abbr, rows = 0, None, []
for line in text.splitlines():
    m = re.match(r'^(\S+?)(\d+):(\d+) (.*)$', line)
    if m.group(1) != abbr:
        book, abbr = book + 1, m.group(1)
    c, v = int(m.group(2)), int(m.group(3))
    rows.append((len(rows) + 1, book, c, v, m.group(4), book * 1000000 + c * 1000 + v))
db.executemany('INSERT INTO verses (_id, b, c, v, w, k) VALUES (?, ?, ?, ?, ?, ?)', rows)
chapters = dict(db.execute('SELECT b, MAX(c) FROM verses GROUP BY b'))
assert len(rows) == 31102 and chapters == dict(db.execute('SELECT b, c FROM books')), 'books and verses disagree'
db.commit()
db.execute('VACUUM')
db.close()
