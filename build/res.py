#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into
target/aars, puts their classes on the class path, links every resource with Debian's aapt
into the resource APK that Robolectric loads, and writes R for every library package.

Library attributes newer than API 29 (android:lStar) are unknown to Debian's framework-res:
they are dropped from the copied library res, and put back into the generated R styleables
with their real id, as a device's framework would have them."""
import glob, os, re, shutil, subprocess, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
CAP = "node_modules/@capacitor/android/capacitor/src/main"
NEWER = {"lStar": 0x01010647}  # android: attributes past API 29, with their real ids


def unpack(aar, dest, classes):
    d = os.path.join(dest, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(d)
    for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    return d


def sanitize(src, dst):
    shutil.copytree(src, dst)
    for f in glob.glob(os.path.join(dst, "**", "*.xml"), recursive=True):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        for a in NEWER:
            new = re.sub(r'\s*<attr name="android:%s"\s*/>' % a, "", new)
            new = re.sub(r'\s+android:%s="[^"]*"' % a, "", new)
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def restore_newer(r_java):
    """Puts each dropped android: attribute back into the styleables that declared it."""
    text = open(r_java, encoding="utf-8").read()
    for styleable in ["ColorStateListItem"]:
        arr = re.search(r"(public static final int\[\] %s = \{)([^}]*)\}" % styleable, text)
        if not arr:
            continue
        ids = [int(x, 16) for x in re.findall(r"0x[0-9a-f]+", arr.group(2))]
        for name, rid in NEWER.items():
            at = sum(1 for i in ids if i < rid)
            ids.insert(at, rid)
            text = re.sub(r"(public static final int %s_\w+ = )(\d+);" % styleable,
                          lambda f: "%s%d;" % (f.group(1), int(f.group(2)) + (int(f.group(2)) >= at)), text)
            text = text.replace(arr.group(1), "public static final int %s_android_%s = %d;\n        %s"
                                % (styleable, name, at, arr.group(1)))
        text = re.sub(r"(public static final int\[\] %s = \{)[^}]*\}" % styleable,
                      lambda m: m.group(1) + " " + ", ".join("0x%08x" % i for i in ids) + " }", text)
    open(r_java, "w", encoding="utf-8").write(text)


def main():
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    for d in [os.path.join(T, "aars", "x"), os.path.join(T, "res"), os.path.join(T, "assets"),
              os.path.join(T, "generated-sources", "r")]:
        shutil.rmtree(d, ignore_errors=True)
    main_aars = sorted(glob.glob(os.path.join(T, "aars", "main", "*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    res_dirs, packages = ["src/main/res", CAP + "/res"], ["com.getcapacitor.android"]
    for aar in main_aars:
        d = unpack(aar, os.path.join(T, "aars", "x"), classes)
        m = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read())
        if m and m.group(1) not in packages:
            packages.append(m.group(1))
        if os.path.isdir(os.path.join(d, "res")) and os.listdir(os.path.join(d, "res")):
            dst = os.path.join(T, "res", os.path.basename(d))
            sanitize(os.path.join(d, "res"), dst)
            res_dirs.append(dst)
    for aar in sorted(glob.glob(os.path.join(T, "aars", "test", "*.aar"))):
        if os.path.basename(aar) not in names:
            unpack(aar, os.path.join(T, "aars", "x"), test_classes)

    assets = os.path.join(T, "assets")
    shutil.copytree(CAP + "/assets", assets)
    if os.path.isdir("src/main/assets"):
        shutil.copytree("src/main/assets", assets, dirs_exist_ok=True)

    r_dir = os.path.join(T, "generated-sources", "r")
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-J", r_dir,
           "-F", os.path.join(T, "resources.apk"), "-A", assets,
           "--extra-packages", ":".join(packages)]
    for d in res_dirs:
        if os.path.isdir(d):
            cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    for r in glob.glob(os.path.join(r_dir, "**", "R.java"), recursive=True):
        restore_newer(r)

    cfg = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.abspath(assets))
        f.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(T, "resources.apk")))
        f.write("android_custom_package=net.fenmeno.watch\n")


if __name__ == "__main__":
    main()
