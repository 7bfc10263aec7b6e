#!/usr/bin/env python3
"""Turns the project's AAR dependencies into what a plain JVM build needs (run by pom.xml, from the
project root, after dependency:build-classpath wrote target/aars-main.txt and target/aars-test.txt):
  - jetifies the support-library AARs (build-tools/Jetify.java, argv[1] = jetifier class path);
  - classes.jar + libs/*.jar of runtime AARs -> target/android-classes (then copied to target/classes),
    of test-only AARs -> target/test-classes;
  - merges the manifests (library <application> children and <uses-permission>) -> target/AndroidManifest.xml;
  - one aapt package of src/main/res + all AAR res -> target/resources.ap_ and target/generated-sources/r,
    whose R.java files javac compiles into target/android-classes;
  - writes com/android/tools/test_config.properties for Robolectric.
Skips the slow part when its inputs did not change (target/aar/.inputs)."""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

T = os.path.abspath("target")
AAR, CLASSES, TEST_CLASSES = f"{T}/aar", f"{T}/android-classes", f"{T}/test-classes"
MANIFEST, ASSETS, GEN, APK = f"{T}/AndroidManifest.xml", f"{T}/assets", f"{T}/generated-sources/r", f"{T}/resources.ap_"
JETIFY = ("/com/afollestad/material-dialogs/core/", "/me/zhanghai/android/materialprogressbar/", "/com/vk/androidsdk/")
A, TOOLS = "http://schemas.android.com/apk/res/android", "http://schemas.android.com/tools"
ET.register_namespace("android", A)
ET.register_namespace("tools", TOOLS)


def listed(name):
    text = open(f"{T}/{name}").read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unjar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if not n.endswith("/") and not re.match(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$", n):
                z.extract(n, dest)


def classes(aar_dir, dest):
    for jar in [f"{aar_dir}/classes.jar"] + sorted(glob.glob(f"{aar_dir}/libs/*.jar")):
        if os.path.exists(jar):
            unjar(jar, dest)


def fix_res(res):
    """aapt 1 cannot read some newer resource forms: rewrite them in the extracted copy."""
    for path in glob.glob(f"{res}/*/*.xml"):
        text = orig = open(path, encoding="utf-8").read()
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            text = re.sub(r"<id(\s)", r'<item type="id"\1', text).replace("</id>", "</item>")
            text = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                          lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
        else:
            text = text.replace('"@id/', '"@+id/')
        if text != orig:
            open(path, "w", encoding="utf-8").write(text)


def strip_tools(el):
    for k in [k for k in el.attrib if k.startswith("{%s}" % TOOLS)]:
        del el.attrib[k]
    for c in el:
        strip_tools(c)


def merge_manifests(app_pkg, libs):
    tree = ET.parse("src/main/AndroidManifest.xml")
    root = tree.getroot()
    app = root.find("application")
    seen = {(c.tag, c.get(f"{{{A}}}name")) for c in list(root) + list(app)}
    for pkg, path in libs:
        lib = ET.parse(path).getroot()
        elements = [(root, e) for e in lib.findall("uses-permission")]
        elements += [(app, e) for la in lib.findall("application") for e in la]
        for parent, e in elements:
            name = e.get(f"{{{A}}}name", "")
            if name.startswith("."):
                e.set(f"{{{A}}}name", pkg + name)
            key = (e.tag, e.get(f"{{{A}}}name"))
            if key in seen or e.get(f"{{{TOOLS}}}node") == "remove":
                continue
            seen.add(key)
            if parent is root:
                root.insert(list(root).index(app), e)
            else:
                app.append(e)
    strip_tools(root)
    text = ET.tostring(root, encoding="unicode").replace("${applicationId}", app_pkg)
    open(MANIFEST, "w", encoding="utf-8").write('<?xml version="1.0" encoding="utf-8"?>\n' + text)


def build(main, test_only):
    shutil.rmtree(AAR, ignore_errors=True)
    shutil.rmtree(CLASSES, ignore_errors=True)
    shutil.rmtree(ASSETS, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(f"{AAR}/jetified")
    # jetifier: support-library AARs -> androidx AARs
    jet = {p: f"{AAR}/jetified/{os.path.basename(p)}" for p in main if any(j in p for j in JETIFY)}
    if jet:
        args = [a for p in jet for a in (p, jet[p])]
        subprocess.run(["java", "-cp", sys.argv[1], "build-tools/Jetify.java"] + args, check=True)
    app_pkg = ET.parse("src/main/AndroidManifest.xml").getroot().get("package")
    res_dirs, libs = [], []
    for i, p in enumerate(main + test_only):
        d = f"{AAR}/{i:02d}-{os.path.basename(p)[:-4]}"
        with zipfile.ZipFile(jet.get(p, p)) as z:
            z.extractall(d)
        if p in test_only:
            classes(d, TEST_CLASSES)
            continue
        classes(d, CLASSES)
        if glob.glob(f"{d}/res/*/*"):
            fix_res(f"{d}/res")
            res_dirs.append(f"{d}/res")
        if os.path.isdir(f"{d}/assets"):
            shutil.copytree(f"{d}/assets", ASSETS, dirs_exist_ok=True)
        pkg = ET.parse(f"{d}/AndroidManifest.xml").getroot().get("package")
        libs.append((pkg, f"{d}/AndroidManifest.xml"))
    if os.path.isdir("src/main/assets"):
        shutil.copytree("src/main/assets", ASSETS, dirs_exist_ok=True)
    merge_manifests(app_pkg, libs)
    extra = sorted({pkg for pkg, _ in libs} - {app_pkg})
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "--no-version-vectors",
           "-M", MANIFEST, "-S", "src/main/res"] + [a for r in res_dirs for a in ("-S", r)]
    cmd += ["-A", ASSETS] if os.path.isdir(ASSETS) else []
    cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", GEN, "-F", APK,
            "--extra-packages", ":".join(extra)]
    subprocess.run(cmd, check=True)
    sources = glob.glob(f"{GEN}/**/R.java", recursive=True)
    open(f"{AAR}/r-sources.txt", "w").write("\n".join(sources))
    subprocess.run(["javac", "-J-Xmx2g", "-nowarn", "-source", "8", "-target", "8", "-Xlint:-options",
                    "-d", CLASSES, f"@{AAR}/r-sources.txt"], check=True)
    return app_pkg


def main():
    main_aars = listed("aars-main.txt")
    test_only = [p for p in listed("aars-test.txt") if p not in main_aars]
    # inputs: the AAR lists, the app manifest, src/main/res and this folder
    files = ["src/main/AndroidManifest.xml"] + glob.glob("src/main/res/**", recursive=True) + glob.glob("build-tools/*")
    inputs = "\n".join(main_aars + test_only + [f"{f} {os.path.getmtime(f)}" for f in sorted(files)])
    stamp = f"{AAR}/.inputs"
    if not (os.path.exists(stamp) and open(stamp).read() == inputs and os.path.isdir(f"{TEST_CLASSES}/com/android/tools")):
        app_pkg = build(main_aars, test_only)
        os.makedirs(f"{TEST_CLASSES}/com/android/tools", exist_ok=True)
        with open(f"{TEST_CLASSES}/com/android/tools/test_config.properties", "w") as f:
            f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\nandroid_custom_package={app_pkg}\n")
        open(stamp, "w").write(inputs)
    shutil.copytree(CLASSES, f"{T}/classes", dirs_exist_ok=True)


main()
