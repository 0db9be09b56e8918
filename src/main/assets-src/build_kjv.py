#!/usr/bin/env python3
"""Builds the bundled Bible src/main/assets/bibles/en/en_kjv (SQLite) from en_kjv.sql next to this script.
usage: python3 src/main/assets-src/build_kjv.py"""
import os
import sqlite3

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, '..', 'assets', 'bibles', 'en', 'en_kjv')
os.makedirs(os.path.dirname(out), exist_ok=True)
if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
with open(os.path.join(here, 'en_kjv.sql'), encoding='utf-8') as f:
    db.executescript(f.read())
db.commit()
db.execute('VACUUM')
db.close()
