"""Android build steps for plain Maven; see tools/android-res.sh for the settings it reads."""
import os, re, shutil, subprocess, sys, zipfile

from held_out import read_list

P = os.environ['PROJECT_DIR']
B = os.environ['BUILD_DIR']
FRAMEWORK = os.environ['FRAMEWORK_RES']
MAX_API = int(os.environ.get('AAPT_MAX_API', '29'))
NEW_ATTRS = [a for a in os.environ.get('AAPT_NEW_ANDROID_ATTRS', 'lStar').split(':') if a]
APP = os.environ.get('APP_PACKAGE', 'org.dortefen.lcmbible')
EXTRA = [a for a in os.environ.get('EXTRA_APP_PACKAGES', '').split(':') if a]
AAPT = os.environ.get('AAPT', 'aapt')


def held_out():
    """The held-out list in README.md (tools/held_out.py reads it)."""
    return set(read_list())


def select_sources():
    out = os.path.join(B, 'generated-sources', 'app')
    skip = held_out()
    wanted = {}
    for root in ('src/main/java', 'stubs/src'):
        base = os.path.join(P, root)
        for d, _, files in os.walk(base):
            for f in files:
                if not f.endswith(('.java', '.kt')):
                    continue
                rel = os.path.relpath(os.path.join(d, f), P)
                if rel in skip:
                    continue
                wanted[os.path.relpath(os.path.join(d, f), base)] = os.path.join(d, f)
    for d, _, files in os.walk(out):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), out)
            if rel not in wanted:
                os.remove(os.path.join(d, f))
    for rel, src in wanted.items():
        dst = os.path.join(out, rel)
        if not os.path.exists(dst) or os.path.getmtime(dst) < os.path.getmtime(src) \
                or os.path.getsize(dst) != os.path.getsize(src):
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(src, dst)


def newer(a, b):
    return not os.path.exists(b) or os.path.getmtime(a) > os.path.getmtime(b)


def unpack_aars():
    """Unzips the AARs; returns (main, test_only) lists of unpacked folders."""
    xdir = os.path.join(B, 'aars', 'x')
    os.makedirs(xdir, exist_ok=True)
    main_aars = sorted(os.listdir(os.path.join(B, 'aars', 'main'))) if os.path.isdir(os.path.join(B, 'aars', 'main')) else []
    test_dir = os.path.join(B, 'aars', 'test')
    test_aars = [a for a in sorted(os.listdir(test_dir)) if a not in main_aars] if os.path.isdir(test_dir) else []
    res = ([], [])
    for i, (kind, names) in enumerate((('main', main_aars), ('test', test_aars))):
        for name in names:
            aar = os.path.join(B, 'aars', kind, name)
            dest = os.path.join(xdir, name[:-4])
            if newer(aar, dest):
                shutil.rmtree(dest, ignore_errors=True)
                zipfile.ZipFile(aar).extractall(dest)
            res[i].append(dest)
    return res


EXCLUDED = re.compile(r'^(META-INF/MANIFEST\.MF|META-INF/[^/]*\.(SF|RSA|DSA)|module-info\.class|META-INF/versions/.*)$')


def unpack_classes(folders, target):
    os.makedirs(target, exist_ok=True)
    stamp = os.path.join(target, '.aar-classes.stamp')
    if os.path.exists(stamp) and all(os.path.getmtime(f) <= os.path.getmtime(stamp) for f in folders):
        return
    for f in folders:
        jars = [os.path.join(f, 'classes.jar')]
        libs = os.path.join(f, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for j in jars:
            if not os.path.exists(j):
                continue
            with zipfile.ZipFile(j) as z:
                for n in z.namelist():
                    if not n.endswith('/') and not EXCLUDED.match(n):
                        z.extract(n, target)
    open(stamp, 'w').close()


# ---- library resources rewritten for aapt1 ----

def qualifier_api(folder):
    m = re.search(r'-v(\d+)(?:-|$)', folder)
    return int(m.group(1)) if m else 0


def collect_macros(folders):
    macros = {}
    for f in folders:
        res = os.path.join(f, 'res')
        if not os.path.isdir(res):
            continue
        for d in os.listdir(res):
            if not d.startswith('values'):
                continue
            for x in os.listdir(os.path.join(res, d)):
                t = open(os.path.join(res, d, x), encoding='utf-8').read()
                for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', t, re.S):
                    macros[m.group(1)] = m.group(2).strip()
    for _ in range(5):
        for k, v in macros.items():
            if v.startswith('@macro/') and v[7:] in macros:
                macros[k] = macros[v[7:]]
    return macros


def rewrite_values(t, attrs):
    t = re.sub(r'<macro\s+name="[^"]+"\s*>.*?</macro>', '', t, flags=re.S)
    t = re.sub(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', t)
    t = re.sub(r'<dimen\s+name="([^"]+)"\s*>(-?[\d.]+%p?)</dimen>',
               r'<item type="dimen" format="fraction" name="\1">\2</item>', t)

    def styleable(m):
        body = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', m.group(0))
        body = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', body)
        for a in attrs:
            body = body.replace(f'<attr name="android:{a}"/>',
                                f'<attr name="android_{a}" format="reference|float|integer|color|dimension|string|boolean"/>')
        seen, out = set(), []
        for line in re.split(r'(<attr\s[^>]*?/>)', body):
            n = re.match(r'<attr\s+name="([^"]+)"', line)
            if n and line.endswith('/>'):
                if n.group(1) in seen:
                    continue
                seen.add(n.group(1))
            out.append(line)
        return ''.join(out)
    t = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, t, flags=re.S)
    for a in attrs:
        t = re.sub(rf'<item\s+name="android:{a}"\s*>[^<]*</item>', '', t)
    return t


def rewrite_other(t, attrs):
    t = re.sub(r'"@id/', '"@+id/', t)
    for a in attrs:
        t = re.sub(rf'\s+android:{a}="[^"]*"', '', t)
    return t


def library_res(folders):
    """Rewritten res/ copies: [(package, folder, R.txt path)]."""
    out = os.path.join(B, 'aapt', 'libres')
    macros = collect_macros(folders)
    libs = []
    for f in folders:
        res = os.path.join(f, 'res')
        man = os.path.join(f, 'AndroidManifest.xml')
        if not os.path.isdir(res) or not os.listdir(res) or not os.path.exists(man):
            continue
        pkg = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read()).group(1)
        dest = os.path.join(out, os.path.basename(f))
        libs.append((pkg, dest, os.path.join(f, 'R.txt')))
        if os.path.isdir(dest) and os.path.getmtime(dest) >= os.path.getmtime(f):
            continue
        shutil.rmtree(dest, ignore_errors=True)
        for d in os.listdir(res):
            if qualifier_api(d) > MAX_API:
                continue
            os.makedirs(os.path.join(dest, d), exist_ok=True)
            for x in os.listdir(os.path.join(res, d)):
                src, dst = os.path.join(res, d, x), os.path.join(dest, d, x)
                if not x.endswith('.xml'):
                    shutil.copy2(src, dst)
                    continue
                t = open(src, encoding='utf-8').read()
                t = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
                t = rewrite_values(t, NEW_ATTRS) if d.startswith('values') else rewrite_other(t, NEW_ATTRS)
                open(dst, 'w', encoding='utf-8').write(t)
    return libs


def run_aapt(libs):
    ap = os.path.join(B, 'resources.ap_')
    inputs = [os.path.join(P, 'src/main/res'), os.path.join(P, 'src/main/AndroidManifest.xml'),
              os.path.join(P, 'src/main/assets'), os.path.join(P, 'tools')] + [l[1] for l in libs]
    latest = 0
    for i in inputs:
        if os.path.isfile(i):
            latest = max(latest, os.path.getmtime(i))
        for d, dirs, files in os.walk(i):
            latest = max([latest, os.path.getmtime(d)] + [os.path.getmtime(os.path.join(d, f)) for f in files])
    rtxt = os.path.join(B, 'aapt', 'R.txt')
    if os.path.exists(ap) and os.path.exists(rtxt) and os.path.getmtime(ap) >= latest:
        return rtxt, False
    os.makedirs(os.path.join(B, 'aapt', 'rjava'), exist_ok=True)
    cmd = [AAPT, 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(P, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-m', '-J', os.path.join(B, 'aapt', 'rjava'), '--output-text-symbols', os.path.join(B, 'aapt'),
           '-F', ap, '-S', os.path.join(P, 'src/main/res')]
    for l in libs:
        cmd += ['-S', l[1]]
    if os.path.isdir(os.path.join(P, 'src/main/assets')):
        cmd += ['-A', os.path.join(P, 'src/main/assets')]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        lines = [l for l in (r.stdout + r.stderr).splitlines() if l.strip()]
        print('aapt failed:\n' + '\n'.join(lines[:60]), file=sys.stderr)
        if os.path.exists(ap):
            os.remove(ap)
        sys.exit(1)
    return rtxt, True


def parse_rtxt(path):
    syms = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms


def write_r(pkg, syms, names, final):
    types = {}
    for (t, n) in names:
        if (t, n) in syms:
            types.setdefault(t, []).append(n)
    mod = 'public static final' if final else 'public static'
    out = [f'package {pkg};\n', 'public final class R {']
    for t in sorted(types):
        out.append(f'  public static final class {t} {{')
        for n in sorted(types[t]):
            kind, val = syms[(t, n)]
            if kind == 'int[]':
                out.append(f'    {mod} int[] {n} = {val};')
            else:
                out.append(f'    {mod} int {n} = {val};')
        out.append('  }')
    out.append('}\n')
    d = os.path.join(B, 'generated-sources', 'r', *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w', encoding='utf-8').write('\n'.join(out))


def main():
    select_sources()
    main_f, test_f = unpack_aars()
    unpack_classes(main_f, os.path.join(B, 'classes'))
    unpack_classes(test_f, os.path.join(B, 'test-classes'))
    libs = library_res(main_f)
    rtxt, changed = run_aapt(libs)
    if not changed and os.path.isdir(os.path.join(B, 'generated-sources', 'r')):
        return
    shutil.rmtree(os.path.join(B, 'generated-sources', 'r'), ignore_errors=True)
    syms = parse_rtxt(rtxt)
    for pkg in [APP] + EXTRA:
        write_r(pkg, syms, syms.keys(), True)
    by_pkg = {}
    for pkg, _, lib_rtxt in libs:
        if pkg in [APP] + EXTRA or not os.path.exists(lib_rtxt):
            continue
        by_pkg.setdefault(pkg, set()).update(parse_rtxt(lib_rtxt).keys())
    for pkg, names in by_pkg.items():
        write_r(pkg, syms, names, False)


main()
