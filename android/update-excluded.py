#!/usr/bin/env python3
"""Recomputes the second part of excluded-files.txt: starting from the files left out for good (the part above
MARKER), compiles the tree, leaves out each file the compilers reject (with its first error as the reason),
and repeats until the build passes. Run from anywhere: python3 android/update-excluded.py"""
import os, re, subprocess, sys

here = os.path.dirname(os.path.abspath(__file__))
os.chdir(os.path.dirname(here))
EX = os.path.join(here, 'excluded-files.txt')
MARKER = '# --- Not compiling yet (written by update-excluded.py; each with its first compiler error) ---'
head = open(EX).read().split(MARKER)[0].rstrip('\n') + '\n\n' + MARKER + '\n'
found = {}
def write():
    open(EX, 'w').write(head + ''.join(f'{f}  # {m[:110]}\n' for f, m in sorted(found.items())))
write()
err = re.compile(r'\[ERROR\] (?:file://)?\S*/target/java/(\S+?\.(?:kt|java))(?::\[\d+,\d+\]|: \(\d+, \d+\))?:? (.*)')
for it in range(60):
    r = subprocess.run(['mvn', '-o', '-q', '-B', 'compile'], capture_output=True, text=True)
    out = re.sub(r'\x1b\[[0-9;]*m', '', r.stdout + r.stderr)
    if r.returncode == 0:
        print(f'build passes with {len(found)} files left out'); break
    new = {}
    for m in err.finditer(out):
        new.setdefault(m.group(1), m.group(2).strip())
    if not new:
        sys.exit('build fails without a file error:\n' + out[-3000:])
    for f, msg in new.items():
        found.setdefault(f, msg)
    write()
    print(f'pass {it}: {len(new)} more left out, {len(found)} in all', flush=True)
    if it == 0:
        print(''.join(f'  {f}  # {m[:150]}\n' for f, m in sorted(new.items())), flush=True)
