#!/usr/bin/env python3
"""Build step run by Maven (pom.xml): unpacks the AARs that copy-dependencies put in
target/aars, puts their classes on the class path (target/classes, or target/test-classes for
test AARs), makes their resources compile under Debian's aapt (v1), runs aapt over the app's and
the libraries' resources, and writes Robolectric's test_config.properties.

Usage: android_build.py <project dir> <framework-res.apk>
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
libres = os.path.join(target, "libres")
gen = os.path.join(target, "generated-sources", "aapt")
main_aars = sorted(glob.glob(os.path.join(target, "aars", "main", "*.aar")))
main_names = {os.path.basename(a) for a in main_aars}
test_aars = [a for a in sorted(glob.glob(os.path.join(target, "aars", "test", "*.aar")))
             if os.path.basename(a) not in main_names]


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    jar.extractall(dest)


def too_new(folder):
    # Resources for API 30 and above name framework resources that the API 29 framework lacks.
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) >= 30


def fix_values(text):
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:\w+\")", r"<attr \1", text)
    text = re.sub(r"(<attr name=\"android:\w+\")\s+format=\"[^\"]*\"", r"\1", text)
    for name in re.findall(r"<dimen name=\"([^\"]+)\">[\d.]+%</dimen>", text):
        text = text.replace("@dimen/%s<" % name, "@fraction/%s<" % name)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([\d.]+%)</dimen>", r'<item name="\1" type="fraction">\2</item>', text)
    return text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')


def unpack_res(aar):
    """Copies the AAR's res for aapt v1 and returns its package name, or None without res."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return None
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        dest = os.path.join(libres, os.path.basename(aar)[:-4])
        declared, used = set(), set()
        for name in names:
            folder = name.split("/")[1]
            if too_new(folder):
                continue
            data = z.read(name)
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text = fix_values(text)
                    declared.update(re.findall(r'<item type="id" name="([^"]+)"', text))
                used.update(re.findall(r"@\+id/([\w.]+)", text))
                data = text.encode("utf-8")
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
        # aapt v1 compiles file by file, so an id that a layout first names with @+id must
        # already be declared.
        ids = "".join('<item type="id" name="%s"/>' % i for i in sorted(used - declared))
        os.makedirs(os.path.join(dest, "res", "values"), exist_ok=True)
        with open(os.path.join(dest, "res", "values", "zz_ids.xml"), "w") as f:
            f.write("<resources>%s</resources>\n" % ids)
        return package


for d in (libres, gen):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(gen)
packages, res_dirs = [], []
for aar in main_aars:
    unpack_classes(aar, os.path.join(target, "classes"))
    package = unpack_res(aar)
    if package:
        packages.append(package)
        res_dirs += ["-S", os.path.join(libres, os.path.basename(aar)[:-4], "res")]
for aar in test_aars:
    unpack_classes(aar, os.path.join(target, "test-classes"))

subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
                "-I", framework, "-S", os.path.join(base, "src", "main", "res")] + res_dirs
               + ["-J", gen, "-F", os.path.join(target, "resources.ap_"),
                  "--extra-packages", ":".join(sorted(set(packages)))], check=True)
# src/main/java/com/dortezo/bolton/R.java stays the app's only R; public.xml gives its ids.
os.remove(os.path.join(gen, "com", "dortezo", "bolton", "R.java"))

assets = os.path.join(target, "assets")
os.makedirs(assets, exist_ok=True)
config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    f.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
    f.write("android_merged_assets=%s\n" % assets)
    f.write("android_custom_package=com.dortezo.bolton\n")
