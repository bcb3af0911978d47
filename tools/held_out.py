"""Keeps the held-out list in README.md (see there).

  python3 tools/held_out.py release REGEX...   drop entries whose "path — reason" matches a regex
  python3 tools/held_out.py settle [ROUNDS]     compile; hold out each file with an error (first error as reason);
                                                repeat until the build compiles
"""
import os, re, subprocess, sys

P = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
README = os.path.join(P, 'README.md')
LIST = re.compile(r'<!-- held-out:begin -->\n(.*?)<!-- held-out:end -->', re.S)


def read_list():
    m = LIST.search(open(README, encoding='utf-8').read())
    return {k: v for k, v in re.findall(r'^- `([^`]+)`(?: — (.*))?$', m.group(1), re.M)}


def write_list(items):
    text = open(README, encoding='utf-8').read()
    m = LIST.search(text)
    body = ''.join(f'- `{k}` — {v}\n' for k, v in sorted(items.items()))
    open(README, 'w', encoding='utf-8').write(text[:m.start(1)] + body + text[m.end(1):])


def errors(out):
    app = os.path.join(P, 'target', 'generated-sources', 'app') + '/'
    errs, lines = {}, out.splitlines()
    for i, line in enumerate(lines):
        m = re.search(r'(?:e: |\[ERROR\] )file://(/\S+?\.kt):\d+:\d+ (.*)', line) \
            or re.search(r'\[ERROR\] (/\S+?\.(?:java|kt)):\[\d+,\d+\] (.*)', line)
        if not m or not m.group(1).startswith(app):
            continue
        rel = m.group(1)[len(app):]
        src = 'src/main/java/' + rel if os.path.exists(os.path.join(P, 'src/main/java', rel)) else 'stubs/src/' + rel
        msg = m.group(2).strip()
        for nxt in lines[i + 1:i + 4]:
            if 'symbol:' in nxt:
                msg += ' ' + nxt.split('symbol:')[1].strip()
                break
        errs.setdefault(src, msg.replace('`', "'")[:160])
    return errs


def settle(rounds):
    for i in range(rounds):
        r = subprocess.run(['mvn', '-B', '-o', '-q', 'compile'], cwd=P, capture_output=True, text=True)
        if r.returncode == 0:
            print('compiles after', i, 'rounds')
            return
        errs = errors(r.stdout + r.stderr)
        if not errs:
            sys.exit((r.stdout + r.stderr)[-3000:])
        items = read_list()
        items.update(errs)
        write_list(items)
        print('round', i, 'held out', len(errs), 'total', len(items), flush=True)


if __name__ == '__main__':
    if sys.argv[1:2] == ['release']:
        pats = [re.compile(p) for p in sys.argv[2:]]
        items = read_list()
        keep = {k: v for k, v in items.items() if not any(p.search(k + ' — ' + v) for p in pats)}
        write_list(keep)
        print('released', len(items) - len(keep))
    elif sys.argv[1:2] == ['settle']:
        settle(int(sys.argv[2]) if len(sys.argv) > 2 else 30)
    else:
        sys.exit(__doc__)
