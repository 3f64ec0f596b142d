#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (Maven puts no AAR on a class path).

Unpacks each AAR from target/aar, puts its classes.jar into target/classes, pins the ids of the
committed R.java with a generated public.xml, and runs aapt over the app's and the AARs'
resources into target/resources.ap_ and the libraries' R classes.
"""
import glob, os, re, shutil, subprocess, zipfile

TARGET = "target"
RES = "src/main/res"
R_JAVA = "src/main/java/digital/cgpa/appcgpa/R.java"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "*.aar"))):
    out = os.path.join(TARGET, "aar-unpacked", os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jar = os.path.join(out, "classes.jar")
    if os.path.exists(jar):
        with zipfile.ZipFile(jar) as z:
            z.extractall(os.path.join(TARGET, "classes"),
                         [n for n in z.namelist() if not n.startswith("META-INF/")])
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        for values in glob.glob(os.path.join(res, "values*", "*.xml")):
            text = open(values, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            if fixed != text:
                open(values, "w", encoding="utf-8").write(fixed)
        res_dirs.append(res)
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

# Resources present under src/main/res, by type and R name.
present = {}
for path in glob.glob(os.path.join(RES, "*", "*")):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    if folder == "values":
        for kind, name in re.findall(r'<(\w+)\s+name="([^"]+)"', open(path, encoding="utf-8").read()):
            kind = {"item": None, "declare-styleable": None, "public": None}.get(kind, kind)
            if kind:
                present.setdefault(kind, set()).add(name.replace(".", "_"))
    else:
        present.setdefault(folder, set()).add(os.path.basename(path).split(".")[0])

styles = {}
for path in glob.glob(os.path.join(RES, "values*", "*.xml")):
    for name in re.findall(r'<style\s+name="([^"]+)"', open(path, encoding="utf-8").read()):
        styles[name.replace(".", "_")] = name

public, ids = [], []
kind = None
for line in open(R_JAVA, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r"static int (\w+) = (-?\d+);", line)
    if not m:
        continue
    name, value = m.group(1), int(m.group(2))
    if kind == "id":
        ids.append(f'    <item type="id" name="{name}"/>')
    elif name not in present.get(kind, set()):
        continue
    if kind == "style":
        name = styles[name]
    public.append(f'    <public type="{kind}" name="{name}" id="0x{value & 0xffffffff:08x}"/>')

gen_res = os.path.join(TARGET, "pinned-res")
os.makedirs(os.path.join(gen_res, "values"), exist_ok=True)
with open(os.path.join(gen_res, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n" + "\n".join(ids + public) + "\n</resources>\n")

r_out = os.path.join(TARGET, "generated-sources", "r")
shutil.rmtree(r_out, ignore_errors=True)
os.makedirs(r_out)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", "src/main/AndroidManifest.xml", "-S", gen_res, "-S", RES]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", FRAMEWORK, "-J", r_out, "-F", os.path.join(TARGET, "resources.ap_"),
        "--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)
# The app's own R is the committed one.
os.remove(os.path.join(r_out, "digital", "cgpa", "appcgpa", "R.java"))
