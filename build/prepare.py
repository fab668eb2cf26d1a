#!/usr/bin/env python3
"""Build step run by Maven in `initialize`.

1. Copies src/main/java into target/main-src, leaving out the files listed in build/excluded.txt
   (files not yet in the build; see README).
2. Unpacks every AAR that maven-dependency-plugin copied to target/aars: classes.jar and libs/*.jar
   go straight into target/classes, res/ into target/aar/<name>/res, rewritten so that aapt v1 with
   framework-res API 29 can link it.
3. Links the app's res with every AAR's res (app first) into target/resources.ap_, writes the app's
   R.java, and an R.java for each library package with only that library's own symbols.
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_JAR = glob.glob(os.path.expanduser(
    '~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar'))[0]


def copy_sources():
    src = os.path.join(BASE, 'src/main/java')
    dst = os.path.join(T, 'main-src')
    excluded = set()
    lst = os.path.join(BASE, 'build/excluded.txt')
    if os.path.exists(lst):
        for line in open(lst):
            line = line.split('#')[0].strip()
            if line:
                excluded.add(line)
    shutil.rmtree(dst, ignore_errors=True)
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if rel in excluded or any(rel.startswith(e.rstrip('/') + '/') for e in excluded if e.endswith('/')):
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(root, f), os.path.join(dst, rel))


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+):', out))


def android_attr_ids():
    """Real ids of android.R.attr from the android-all jar (for attrs newer than framework-res)."""
    out = subprocess.run(['javap', '-constants', '-cp', ANDROID_JAR, 'android.R$attr'],
                         capture_output=True, text=True).stdout
    return {m.group(1): int(m.group(2)) for m in
            re.finditer(r'static final int (\w+) = (-?\d+);', out)}


def rewrite_res(res, known):
    """Makes one AAR's res/ linkable with aapt v1 and API 29. Returns the android attrs removed."""
    removed = set()
    for d in list(os.listdir(res)):
        m = re.search(r'-v(\d+)(-|$)', d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros, fractions = {}, {}
    files = glob.glob(os.path.join(res, '*', '*.xml'))
    for f in files:
        text = open(f, encoding='utf-8').read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[m.group(1)] = m.group(2).strip()
        for m in re.finditer(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', text):
            fractions[m.group(1)] = m.group(2)
    for f in files:
        text = open(f, encoding='utf-8').read()
        orig = text
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
        text = re.sub(r'<dimen name="[^"]+">[\d.]+%</dimen>', '', text)
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        text = re.sub(r'@dimen/([\w.]+)', lambda m: fractions.get(m.group(1), m.group(0)), text)

        def styleable_attr(m):
            name = m.group(2)
            if name.startswith('android:'):
                if name[8:] not in known:
                    removed.add(name[8:])
                    return ''
                return '<attr name="%s"/>' % name
            return m.group(0)
        text = re.sub(r'<attr ([^>]*?)name="([^"]+)"[^>]*?/>', styleable_attr, text)

        def style_item(m):
            if m.group(1)[8:] not in known:
                removed.add(m.group(1)[8:])
                return ''
            return m.group(0)
        text = re.sub(r'<item name="(android:\w+)"[^>]*>[^<]*</item>', style_item, text)

        def xml_attr(m):
            if m.group(1) not in known:
                removed.add(m.group(1))
                return ''
            return m.group(0)
        text = re.sub(r'\s+android:(\w+)="[^"]*"', xml_attr, text)
        if '/layout' in os.path.dirname(f).replace('\\', '/'):
            text = re.sub(r'"@id/', '"@+id/', text)
        if text != orig:
            open(f, 'w', encoding='utf-8').write(text)
    return removed


def unpack_aars(known):
    classes = os.path.join(T, 'classes')
    os.makedirs(classes, exist_ok=True)
    libs = []
    removed = set()
    for aar in sorted(glob.glob(os.path.join(T, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(T, 'aar', name)
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n.startswith(('jni/', 'prefab/')) or n.endswith('/'):
                    continue
                z.extract(n, out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as j:
                    for n in j.namelist():
                        if n.startswith('META-INF/') or n.endswith('module-info.class') or n.endswith('/'):
                            continue
                        j.extract(n, classes)
        res = os.path.join(out, 'res')
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1)
        if os.path.isdir(res) and os.listdir(res):
            removed |= rewrite_res(res, known)
            libs.append((name, pkg, res, os.path.join(out, 'R.txt')))
        elif os.path.exists(os.path.join(out, 'R.txt')):
            libs.append((name, pkg, None, os.path.join(out, 'R.txt')))
    return libs, removed


def parse_rtxt(path):
    entries = []
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            entries.append(parts)
    return entries


def write_library_r(libs, removed, ids):
    full = {}
    for typ, cls, name, value in parse_rtxt(os.path.join(T, 'R.txt')):
        full[(cls, name)] = (typ, value.strip())
    rdir = os.path.join(T, 'generated-sources/r')
    done = set()
    for name, pkg, _, rtxt in libs:
        if pkg in done or not os.path.exists(rtxt) or pkg == 'com.telvotro.capsule360':
            continue
        done.add(pkg)
        own = parse_rtxt(rtxt)
        by_cls = {}
        styleables = {}
        for typ, cls, sym, _ in own:
            if cls == 'styleable' and typ == 'int[]':
                styleables[sym] = []
        for typ, cls, sym, _ in own:
            if cls == 'styleable' and typ == 'int':
                for st in sorted(styleables, key=len, reverse=True):
                    if sym.startswith(st + '_'):
                        styleables[st].append(sym[len(st) + 1:])
                        break
        lines = ['package %s;' % pkg, '', 'public final class R {']
        for typ, cls, sym, _ in own:
            by_cls.setdefault(cls, []).append((typ, sym))
        for cls, syms in by_cls.items():
            lines.append('    public static final class %s {' % cls)
            if cls == 'styleable':
                for st, attrs in styleables.items():
                    vals = []
                    for a in attrs:
                        if a.startswith('android_'):
                            aid = ids.get(a[8:])
                        else:
                            v = full.get(('attr', a))
                            aid = int(v[1], 16) if v else None
                        if aid is not None:
                            vals.append((aid, a))
                    vals.sort(key=lambda x: x[0] & 0xffffffff)
                    lines.append('        public static final int[] %s = { %s };' % (
                        st, ', '.join('0x%08x' % (v & 0xffffffff) for v, _ in vals)))
                    for i, (_, a) in enumerate(vals):
                        lines.append('        public static final int %s_%s = %d;' % (st, a, i))
            else:
                for typ, sym in syms:
                    v = full.get((cls, sym))
                    if v:
                        lines.append('        public static final %s %s = %s;' % (typ, sym, v[1]))
            lines.append('    }')
        lines.append('}')
        path = os.path.join(rdir, pkg.replace('.', '/'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, 'w').write('\n'.join(lines) + '\n')


def main():
    copy_sources()
    known = framework_attrs()
    libs, removed = unpack_aars(known)
    ids = android_attr_ids()
    rdir = os.path.join(T, 'generated-sources/r')
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(BASE, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(BASE, 'src/main/res')]
    for _, _, res, _ in sorted(libs, key=lambda l: 0 if 'material' in l[0] else 1):
        if res:
            cmd += ['-S', res]
    if os.path.isdir(os.path.join(BASE, 'src/main/assets')):
        cmd += ['-A', os.path.join(BASE, 'src/main/assets')]
    cmd += ['-I', FRAMEWORK, '-J', rdir, '-F', os.path.join(T, 'resources.ap_'),
            '--output-text-symbols', T]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)
    write_library_r(libs, removed, ids)
    cfg = os.path.join(T, 'test-classes/com/android/tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(BASE, 'src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
        f.write('android_custom_package=com.telvotro.capsule360\n')


if __name__ == '__main__':
    main()
