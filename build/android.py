#!/usr/bin/env python3
"""Build step for the AARs and the app's resources, run by Maven before compiling.

Maven puts no AAR on a class path, so this unpacks each AAR that copy-dependencies left in
target/aars: its classes.jar (and libs/*.jar) into target/classes, its res/ into target/aar-res
with the rewrites Debian's aapt needs. Then aapt compiles src/main/res with those into
target/resources.ap_ (the APK Robolectric loads) and writes R for the app, the video-visit library
and every AAR package that has resources.
usage: android.py <basedir> <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
classes, aar_res, gen = (os.path.join(target, d) for d in ("classes", "aar-res", "generated-sources/r"))
APP = "com.melvotor.telmate.telmatescheduleandroid"
LIBRARY = "net.mirarel.visits.gva"
OWN_R = {"androidx.viewpager"}  # src/main/java holds this package's R

dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
known = set(re.findall(r"android:attr/(\w+):", dump))


def unknown(name):
    return name.startswith("android:") and name[8:] not in known


def rewrite_values(text):
    text = re.sub(r"<id name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', text)
    text = re.sub(r"<item name=\"(android:\w+)\"[^>]*?(/>|>.*?</item>)",
                  lambda m: "" if unknown(m.group(1)) else m.group(0), text, flags=re.S)

    def styleable(m):
        seen, out = set(), []
        for attr in re.finditer(r"<attr\b[^>]*?(?:/>|>.*?</attr>)", m.group(2), re.S):
            name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
            if name in seen or unknown(name):
                continue
            seen.add(name)
            a = attr.group(0)
            out.append(re.sub(r'\s+format="[^"]*"', "", a) if name.startswith("android:") else a)
        return m.group(1) + "\n".join(out) + m.group(3)

    return re.sub(r"(<declare-styleable[^>]*(?<!/)>)(.*?)(</declare-styleable>)", styleable, text, flags=re.S)


def rewrite_xml(text):
    text = re.sub(r'\s+(android:\w+)="[^"]*"', lambda m: "" if unknown(m.group(1)) else m.group(0), text)
    return text.replace('="@id/', '="@+id/')


def unpack(aar, name):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(z.open(entry)) as jar:
                    for c in jar.namelist():
                        if (c.endswith(".kotlin_module") or not c.startswith("META-INF/")) and not c.endswith("/"):
                            jar.extract(c, classes)
            elif entry.startswith("res/") and not entry.endswith("/"):
                folder = entry.split("/")[1]
                if re.search(r"-v(3[0-9])\b", folder):  # newer than aapt's framework
                    continue
                path = os.path.join(aar_res, name, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                data = z.read(entry)
                if entry.endswith(".xml"):
                    text = data.decode("utf-8")
                    text = rewrite_values(text) if folder.startswith("values") else rewrite_xml(text)
                    data = text.encode("utf-8")
                with open(path, "wb") as f:
                    f.write(data)
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        rtxt = z.read("R.txt").decode("utf-8") if "R.txt" in z.namelist() else ""
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if rtxt.strip() and package not in OWN_R:
            libraries[package] = libraries.get(package, "") + rtxt + "\n"



shutil.rmtree(aar_res, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
libraries, res_dirs = {}, []
aars = os.path.join(target, "aars")
for aar in sorted(os.listdir(aars)):
    name = aar[:-4]
    unpack(os.path.join(aars, aar), name)
    if os.path.isdir(os.path.join(aar_res, name, "res")):
        res_dirs += ["-S", os.path.join(aar_res, name, "res")]

subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen,
                "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
                "-S", os.path.join(base, "src/main/res"), *res_dirs, "-I", framework,
                "--extra-packages", LIBRARY, "--output-text-symbols", target,
                "-F", os.path.join(target, "resources.ap_")], check=True)

# R of each AAR package: the names its R.txt lists, with the ids aapt gave them.
ids = {}
for line in open(os.path.join(target, "R.txt")):
    kind, cls, name, value = line.rstrip("\n").split(" ", 3)
    ids[(cls, name)] = (kind, value)
for package, rtxt in libraries.items():
    body, seen = {}, set()
    for line in rtxt.splitlines():
        if not line.strip():
            continue
        kind, cls, name, _ = line.split(" ", 3)
        if (cls, name) not in ids and "_android_" in name:  # a dropped android: attr reads its twin
            twin = name.replace("_android_", "_", 1)
            if (cls, twin) in ids:
                ids[(cls, name)] = ids[(cls, twin)]
        if (cls, name) in ids and (cls, name) not in seen:
            seen.add((cls, name))
            kind, value = ids[(cls, name)]
            value = value.replace("{", "{ ").replace("}", " }") if kind == "int[]" else value
            body.setdefault(cls, []).append(f"    public static final {kind} {name} = {value};")
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for cls, fields in body.items():
            f.write(f"  public static final class {cls} {{\n" + "\n".join(fields) + "\n  }\n")
        f.write("}\n")
