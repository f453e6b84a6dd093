#!/usr/bin/env python3
"""Android resources without Gradle: AARs + app res -> aapt v1 -> resource apk + R classes.

Runs from Maven (exec-maven-plugin, phase generate-sources) after
maven-dependency-plugin:copy-dependencies put every *.aar (and its .pom) in --aars.

  1. unpack each AAR: classes.jar and libs/*.jar go into --classes (the Maven output
     folder, so javac, kotlinc and surefire see them); res/ is rewritten by
     sanitize_res.py into something aapt v1 accepts;
  2. --src-in (src/main/java) is copied to --src-out without the committed R classes of
     every package whose R is generated here (app pieces R.java, R.2.java.. and library
     R.java files): javac rejects R.2.java and duplicates, kotlinc would pick one;
  3. pins: every field of those committed R sources (hex or decimal, wrapped or not)
     becomes <public type= name= id=> in app-res/values/zz_public.xml, so the table keeps
     the committed numbers. aapt v1 aborts ("First type is not attr!") unless attr is type
     0x01, so attr pins keep their entry index but move to 0x7f01xxxx; pinned ids are also
     declared (<item type="id">), as aapt v1 checks <public> before it reads layouts;
  4. builds tools/framework-extras (framework attrs newer than Android 10, e.g. android:lStar,
     at their real ids) into a second -I package;
  5. aapt package -> resources.ap_ (+ R.txt), twice: a first pass finds which pinned names
     exist, the second pass pins them; then every committed field is checked against R.txt;
  6. writes R.java for the app package (every symbol) and for each AAR package whose R.txt
     is not empty (its own symbols, values from the merged table);
  7. writes com/android/tools/test_config.properties for Robolectric (4.18.1 reads
     android_merged_manifest, android_resource_apk and android_custom_package).
"""
import argparse, hashlib, io, os, re, shutil, subprocess, sys, time, zipfile
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import sanitize_res  # noqa: E402

TYPE_ORDER = ["anim", "animator", "array", "attr", "bool", "color", "dimen", "drawable", "font",
              "fraction", "id", "integer", "interpolator", "layout", "menu", "mipmap", "plurals",
              "raw", "string", "style", "transition", "xml"]


def log(msg):
    print("[build_res] " + msg, flush=True)


def run(cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    return r.returncode, r.stdout + r.stderr


# ---------------------------------------------------------------- AARs
def pom_deps(pom_file):
    try:
        root = ET.parse(pom_file).getroot()
    except Exception:
        return []
    out = []
    for el in root.iter():
        if el.tag.endswith("}dependency") or el.tag == "dependency":
            a = [c.text for c in el if c.tag.endswith("artifactId")]
            s = [c.text for c in el if c.tag.endswith("scope")]
            if a and (not s or s[0] in ("compile", "runtime")):
                out.append(a[0])
    return out


def order_aars(aar_dir):
    """AAR files, dependents before their dependencies (aapt v1: first -S wins)."""
    aars = sorted(f for f in os.listdir(aar_dir) if f.endswith(".aar"))
    by_artifact = {}
    for f in aars:
        m = re.match(r"(.+?)-(\d[^-]*(?:-[a-z]+\d*)?)\.aar$", f)
        by_artifact[m.group(1) if m else f[:-4]] = f
    deps = {}
    for art, f in by_artifact.items():
        pom = os.path.join(aar_dir, f[:-4] + ".pom")
        deps[f] = [by_artifact[d] for d in pom_deps(pom) if d in by_artifact and by_artifact[d] != f]
    order, state = [], {}

    def visit(f):
        if state.get(f) == 2:
            return
        if state.get(f) == 1:
            return
        state[f] = 1
        for d in deps.get(f, []):
            visit(d)
        state[f] = 2
        order.append(f)
    for f in aars:
        visit(f)
    return list(reversed(order))  # dependents first


def unpack_aars(aar_dir, out, classes_dir):
    libs = []
    for f in order_aars(aar_dir):
        name = f[:-4]
        dest = os.path.join(out, "aar", name)
        with zipfile.ZipFile(os.path.join(aar_dir, f)) as z:
            names = z.namelist()
            manifest = z.read("AndroidManifest.xml").decode("utf-8") if "AndroidManifest.xml" in names else ""
            m = re.search(r'package="([^"]+)"', manifest)
            pkg = m.group(1) if m else None
            rtxt = z.read("R.txt").decode("utf-8") if "R.txt" in names else ""
            has_res = any(n.startswith("res/") and not n.endswith("/") for n in names)
            if has_res:
                for n in names:
                    if n.startswith("res/") and not n.endswith("/"):
                        z.extract(n, dest)
            if any(n.startswith("assets/") and not n.endswith("/") for n in names):
                for n in names:
                    if n.startswith("assets/") and not n.endswith("/"):
                        z.extract(n, dest)
            jars = [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
            for j in jars:
                with zipfile.ZipFile(io.BytesIO(z.read(j))) as cj:
                    for e in cj.infolist():
                        if e.is_dir() or e.filename.startswith("META-INF/") and not e.filename.endswith(".kotlin_module"):
                            continue
                        cj.extract(e, classes_dir)
        libs.append({"name": name, "package": pkg, "rtxt": rtxt,
                     "res": os.path.join(dest, "res") if has_res else None,
                     "assets": os.path.join(dest, "assets") if os.path.isdir(os.path.join(dest, "assets")) else None})
    return libs


# ---------------------------------------------------------------- committed R
FIELD_RE = re.compile(r"public\s+static\s+(?:final\s+)?int\s+(\w+)\s*=\s*(0[xX][0-9a-fA-F]+|\d+)\s*;")


def parse_committed_r(src_root):
    """{package: {(type, name): id}} from every R.java / R.<n>.java under src_root."""
    found = {}
    for dirpath, _, files in os.walk(src_root):
        for f in files:
            if not re.fullmatch(r"R(\.\d+)?\.java", f):
                continue
            text = open(os.path.join(dirpath, f), encoding="utf-8").read()
            pm = re.search(r"^\s*package\s+([\w.]+)\s*;", text, re.M)
            if not pm or not re.search(r"\bclass\s+R\b", text):
                continue
            pkg = found.setdefault(pm.group(1), {})
            # walk nested classes: "class <type> {" ... fields until the next class
            for cm in re.finditer(r"class\s+(\w+)\s*\{(.*?)(?=\bclass\s+\w+\s*\{|\Z)", text, re.S):
                rtype = cm.group(1)
                if rtype in ("R", "styleable"):
                    continue
                for fm in FIELD_RE.finditer(cm.group(2)):
                    pkg[(rtype, fm.group(1))] = int(fm.group(2), 0)
            found[pm.group(1)] = pkg
    return found


def field_to_res_name(rtype, field, table_names):
    """R field names turn '.' into '_'; find the real resource name in the table."""
    if (rtype, field) in table_names:
        return field
    return table_names.get(("~", rtype, field))


# ---------------------------------------------------------------- R.txt and R.java
def parse_rtxt(text):
    """{(type, name): (kind, value)}; kind is 'int' or 'int[]'."""
    out = {}
    for line in text.splitlines():
        line = line.strip()
        if not line:
            continue
        kind, rtype, name, value = line.split(" ", 3)
        out[(rtype, name)] = (kind, value)
    return out


def write_r_java(path, package, entries):
    by_type = {}
    for (rtype, name), (kind, value) in entries.items():
        by_type.setdefault(rtype, []).append((name, kind, value))
    lines = ["/* Generated by tools/build_res.py from aapt's R.txt. Do not edit. */",
             "package %s;" % package, "", "public final class R {", "  private R() {}"]
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        lines.append("    private %s() {}" % rtype)
        for name, kind, value in sorted(by_type[rtype]):
            if kind == "int[]":
                lines.append("    public static final int[] %s = %s;" % (name, value))
            else:
                lines.append("    public static final int %s = %s;" % (name, value))
        lines.append("  }")
    lines.append("}")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    data = "\n".join(lines) + "\n"
    if not os.path.exists(path) or open(path).read() != data:
        open(path, "w").write(data)


# ---------------------------------------------------------------- main
def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--aars", required=True)
    ap.add_argument("--app-res", required=True)
    ap.add_argument("--app-assets")
    ap.add_argument("--manifest", required=True)
    ap.add_argument("--package", required=True)
    ap.add_argument("--src-in", help="source root (src/main/java) scanned for committed R.java / R.N.java pieces")
    ap.add_argument("--src-out", help="copy of --src-in without the committed R classes (the compilers' source root)")
    ap.add_argument("--excluded", default="",
                    help="lines 'path : reason' (relative to --src-in) that are left out of --src-out")
    ap.add_argument("--framework", default="/usr/share/android-framework-res/framework-res.apk")
    ap.add_argument("--framework-extras", default=os.path.join(HERE, "framework-extras"))
    ap.add_argument("--out", required=True)
    ap.add_argument("--gen", required=True, help="folder for generated R.java sources")
    ap.add_argument("--classes", required=True, help="folder that receives AAR classes")
    ap.add_argument("--test-config", required=True)
    ap.add_argument("--min-sdk", default="21")
    ap.add_argument("--target-sdk", default="35")
    ap.add_argument("--strict-pins", action="store_true",
                    help="fail when a committed R field has no resource")
    a = ap.parse_args()
    t0 = time.time()
    aapt = shutil.which("aapt")
    if not aapt or not os.path.exists(a.framework):
        sys.exit("build_res: needs Debian packages aapt and android-framework-res "
                 "(apt-get install -y aapt android-framework-res)")
    out = os.path.abspath(a.out)
    if os.path.exists(out):
        shutil.rmtree(out)
    os.makedirs(out)
    os.makedirs(a.classes, exist_ok=True)

    # 1. AARs
    libs = unpack_aars(a.aars, out, a.classes)
    res_dirs = []
    for lib in libs:
        if lib["res"]:
            dst = os.path.join(out, "res", lib["name"])
            notes = sanitize_res.sanitize(lib["res"], dst)
            if notes:
                kinds = {}
                for n in notes:
                    k = ("inline <aapt:attr> extracted" if n.startswith("inline ") else
                         "@id/ -> @+id/" if "@id/ -> @+id/" in n else
                         n.split(": ", 1)[-1] if n.startswith("drop dir") else
                         re.sub(r"^\S+: (\d+ )?", "", n))
                    kinds[k] = kinds.get(k, 0) + 1
                log("sanitized %s: %s" % (lib["name"], "; ".join("%s x%d" % kv for kv in sorted(kinds.items()))))
            res_dirs.append(dst)
    log("unpacked %d AARs (%d with res) in %.1fs" % (len(libs), len(res_dirs), time.time() - t0))

    # 2. app res copy (pins go in here, the first -S, which wins over overlays)
    app_res = os.path.join(out, "app-res")
    if os.path.isdir(a.app_res):
        shutil.copytree(a.app_res, app_res)
    else:
        os.makedirs(app_res)
    committed = parse_committed_r(a.src_in) if a.src_in else {}
    r_packages = {a.package} | {l["package"] for l in libs if l["package"] and l["rtxt"].strip()}
    if a.src_in and a.src_out:
        # the compilers get src/main/java without the committed R classes of packages whose R
        # is generated here (all of them: javac would see duplicates, kotlinc would pick one)
        excluded = {l.split(" : ")[0].strip() for l in a.excluded.splitlines() if l.strip()}
        unknown = [e for e in excluded if not os.path.exists(os.path.join(a.src_in, e))]
        if unknown:
            sys.exit("build_res: excluded files that do not exist: %s" % ", ".join(sorted(unknown)))

        def ignore(d, names):
            rel = os.path.relpath(d, a.src_in)
            pkg = "" if rel == "." else rel.replace(os.sep, ".")
            out = [n for n in names if os.path.normpath(os.path.join(rel, n)) in excluded]
            if pkg in r_packages:
                out += [n for n in names if re.fullmatch(r"R(\.\d+)?\.java", n)]
            return out
        if os.path.exists(a.src_out):
            shutil.rmtree(a.src_out)
        shutil.copytree(a.src_in, a.src_out, ignore=ignore)

    # 3. framework extras
    fx_apk = os.path.join(out, "framework-extras.apk")
    rc, text = run([aapt, "package", "-f", "-x", "-M", os.path.join(a.framework_extras, "AndroidManifest.xml"),
                    "-S", os.path.join(a.framework_extras, "res"), "-F", fx_apk])
    if rc:
        sys.exit("aapt (framework extras) failed:\n" + text)

    def aapt_package(apk, rdir):
        os.makedirs(rdir, exist_ok=True)
        cmd = [aapt, "package", "-f", "--no-crunch", "--auto-add-overlay",
               "--min-sdk-version", a.min_sdk, "--target-sdk-version", a.target_sdk,
               "-M", a.manifest, "-I", a.framework, "-I", fx_apk,
               "-S", app_res] + sum([["-S", d] for d in res_dirs], []) + [
               "-F", apk, "-J", rdir, "--output-text-symbols", rdir]
        if a.app_assets and os.path.isdir(a.app_assets):
            cmd += ["-A", a.app_assets]
        rc, text = run(cmd)
        noise = re.compile(r"(ResourceType W .*(entry count inconsistent|beyond type entryCount)|^\s*$)")
        msgs = [l for l in text.splitlines() if not noise.search(l)]
        if rc:
            sys.exit("aapt failed (%d):\n%s\ncommand: %s" % (rc, "\n".join(msgs), " ".join(cmd)))
        for l in msgs:
            log("aapt: " + l)
        return parse_rtxt(open(os.path.join(rdir, "R.txt")).read())

    pins_wanted, moved = {}, 0
    for pkg, fields in committed.items():
        for key, value in fields.items():
            if (value >> 24) != 0x7f:
                continue
            if key[0] == "attr" and (value >> 16) & 0xff != 0x01:
                # aapt v1 aborts ("First type is not attr!") unless attr is type 0x01:
                # keep the entry index, move the type
                value = 0x7f010000 | (value & 0xffff)
                moved += 1
            elif key[0] != "attr" and (value >> 16) & 0xff == 0x01:
                sys.exit("committed R: %s/%s=0x%08x sits in type 0x01, which aapt v1 keeps for attr" % (key + (value,)))
            other = pins_wanted.get(key)
            if other is not None and other[1] != value:
                sys.exit("committed R: %s/%s is 0x%08x in %s and 0x%08x in %s" % (key + (other[1], other[0], value, pkg)))
            pins_wanted[key] = (pkg, value)
    public_xml = os.path.join(app_res, "values", "zz_public.xml")
    if pins_wanted:
        # 4a. first pass: which names exist, and what are their real (dotted) names
        symbols = aapt_package(os.path.join(out, "pass1.ap_"), os.path.join(out, "pass1"))
        dump = run([aapt, "dump", "resources", os.path.join(out, "pass1.ap_")])[1]
        real = {}
        for m in re.finditer(r"spec resource 0x[0-9a-f]+ [\w.]+:(\w+)/([\w.$]+):", dump):
            real[(m.group(1), m.group(2).replace(".", "_"))] = m.group(2)
        by_id, lines, missing = {}, [], []
        for (rtype, field), (pkg, value) in sorted(pins_wanted.items(), key=lambda kv: kv[1][1]):
            name = real.get((rtype, field))
            if name is None:
                missing.append("%s.R.%s.%s=0x%08x" % (pkg, rtype, field, value))
                continue
            if value in by_id:
                sys.exit("committed R: 0x%08x given to both %s and %s/%s" % (value, by_id[value], rtype, name))
            by_id[value] = "%s/%s" % (rtype, name)
            lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (rtype, name, value))
        if missing:
            msg = "%d committed R fields have no resource: %s" % (len(missing), ", ".join(missing[:20]))
            if a.strict_pins:
                sys.exit(msg)
            log("WARNING " + msg)
        os.makedirs(os.path.dirname(public_xml), exist_ok=True)
        with open(public_xml, "w") as fh:
            fh.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated by build_res.py from the committed R sources -->\n<resources>\n")
            fh.write("\n".join(lines) + "\n")
            # aapt v1 checks <public> before it compiles layouts: an id known only from
            # @+id in a layout is "not defined" unless values declare it too
            for l in lines:
                m = re.match(r'\s*<public type="id" name="([^"]+)"', l)
                if m:
                    fh.write('  <item type="id" name="%s"/>\n' % m.group(1))
            fh.write("</resources>\n")
        log("pinned %d committed ids (%d types); %d attr ids moved to type 0x01 (aapt v1 needs attr first)"
            % (len(lines), len({l.split('"')[1] for l in lines}), moved))

    # 4b. the real build
    apk = os.path.join(out, "resources.ap_")
    symbols = aapt_package(apk, os.path.join(out, "r"))
    log("aapt: %d symbols, apk %d bytes, %.1fs so far" % (len(symbols), os.path.getsize(apk), time.time() - t0))

    # 5. R classes
    bad = []
    for pkg, fields in committed.items():
        for (rtype, field), value in fields.items():
            got = symbols.get((rtype, field))
            if rtype == "attr":
                value = 0x7f010000 | (value & 0xffff) if (value >> 24) == 0x7f else value
            if got is None and not a.strict_pins:
                continue  # reported above as a committed field without a resource
            if got is None or got[0] != "int" or int(got[1], 16) != value:
                bad.append("%s.R.%s.%s committed 0x%08x, table %s" % (pkg, rtype, field, value, got and got[1]))
    if bad:
        sys.exit("committed ids differ from the table:\n  " + "\n  ".join(bad[:50]))
    gen = os.path.abspath(a.gen)
    if os.path.exists(gen):
        shutil.rmtree(gen)
    written = []
    # the app R: every symbol (its committed pieces are left out of --src-out)
    write_r_java(os.path.join(gen, *a.package.split("."), "R.java"), a.package, symbols)
    written.append(a.package)
    for lib in libs:
        pkg = lib["package"]
        if not pkg or not lib["rtxt"].strip() or pkg in written:
            continue
        wanted = parse_rtxt(lib["rtxt"])
        entries, absent = {}, []
        for key, (kind, _) in wanted.items():
            if key in symbols:
                entries[key] = symbols[key]
            else:
                absent.append("%s/%s" % key)
                entries[key] = ("int[]", "{ }") if kind == "int[]" else ("int", "0")
        if absent:
            log("WARNING %s: %d R.txt symbols not in the table (0 in R): %s" % (lib["name"], len(absent), absent[:8]))
        write_r_java(os.path.join(gen, *pkg.split("."), "R.java"), pkg, entries)
        written.append(pkg)
    log("R classes: %d packages" % len(written))

    # 6. Robolectric
    os.makedirs(os.path.dirname(a.test_config), exist_ok=True)
    with open(a.test_config, "w") as fh:
        fh.write("# generated by tools/build_res.py\n")
        fh.write("android_merged_manifest=%s\n" % os.path.abspath(a.manifest))
        fh.write("android_resource_apk=%s\n" % apk)
        fh.write("android_custom_package=%s\n" % a.package)
    log("done in %.1fs" % (time.time() - t0))


if __name__ == "__main__":
    main()
