#!/usr/bin/env python3
"""Makes the app's R nested classes non-final and writes, for each library package with a
non-empty R.txt, a small R whose nested classes extend the app's (usage: gen_dir app_pkg aar_dir)."""
import os, re, sys

gen, app_pkg, aars = sys.argv[1:4]
app_r = os.path.join(gen, *app_pkg.split('.'), 'R.java')
src = open(app_r).read()
src = re.sub(r'public static final class (\w+)', r'public static class \1', src)
open(app_r, 'w').write(src)
app_types = set(re.findall(r'public static class (\w+)', src))

for name in sorted(os.listdir(aars)):
    rtxt = os.path.join(aars, name, 'R.txt')
    manifest = os.path.join(aars, name, 'AndroidManifest.xml')
    if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0 or not os.path.isfile(manifest):
        continue
    pkg = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    if pkg == app_pkg:
        continue
    types = sorted({line.split()[1] for line in open(rtxt) if line.strip()} & app_types)
    body = ''.join('  public static class %s extends %s.R.%s {}\n' % (t, app_pkg, t) for t in types)
    out = os.path.join(gen, *pkg.split('.'))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n%s}\n' % (pkg, body))
