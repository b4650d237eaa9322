#!/usr/bin/env python3
"""Android steps that Maven has no plugin for here (no Android SDK, no Gradle).

Run by the pom at generate-sources, after maven-dependency-plugin wrote target/android/deps.txt:
- unpacks each AAR: classes.jar (and libs/*.jar) onto target/classes, or target/test-classes for
  test-scope AARs; keeps res/ and AndroidManifest.xml for the steps below;
- merges the app manifest with what the app needs at run time from library manifests (androidx
  startup initializers, test activities) into target/android/AndroidManifest.xml;
- runs Debian's aapt to make R for com.symedex.app and every library package with resources, and
  the resources apk that Robolectric reads;
- writes BuildConfig from the NAME=value arguments and compiles R and BuildConfig;
- writes com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
WORK = os.path.join(TARGET, "android")
CLASSES = os.path.join(TARGET, "classes")
TEST_CLASSES = os.path.join(TARGET, "test-classes")
GEN = os.path.join(TARGET, "generated-sources", "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.symedex.app"
ANDROID_NS = "http://schemas.android.com/apk/res/android"


def artifacts():
    """(groupId, artifactId, type, scope, path) of every dependency Maven resolved."""
    out = []
    for line in open(os.path.join(WORK, "deps.txt"), encoding="utf-8"):
        line = line.strip().split(" -- ")[0]
        parts = line.split(":")
        if len(parts) < 6 or not parts[-1].startswith("/") and not re.match(r"^[A-Za-z]$", parts[-2]):
            continue
        path = parts[-1] if parts[-1].startswith("/") else parts[-2] + ":" + parts[-1]
        group, artifact, kind = parts[0], parts[1], parts[2]
        scope = parts[4] if len(parts) > 6 else parts[-2]
        out.append((group, artifact, kind, scope, path))
    return out


def unpack(aar, dest, classes_dir):
    """Extracts the AAR into dest (once per file version) and its classes onto classes_dir."""
    stamp = os.path.join(dest, ".stamp")
    fresh = not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar)
    if fresh:
        shutil.rmtree(dest, ignore_errors=True)
        os.makedirs(dest)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        fix_resources(os.path.join(dest, "res"))
        open(stamp, "w").close()
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    # Kotlin finds top-level functions through META-INF/*.kotlin_module.
                    if (name.endswith(".class") and not name.startswith("META-INF/versions/")
                            or name.endswith(".kotlin_module")):
                        target = os.path.join(classes_dir, name)
                        if fresh or not os.path.exists(target):
                            os.makedirs(os.path.dirname(target), exist_ok=True)
                            with open(target, "wb") as f:
                                f.write(z.read(name))


def fix_resources(res):
    """aapt v1 can't read <id name="x"/> or android:lStar (API 31): rewrite and drop them."""
    if not os.path.isdir(res):
        return
    for root, _, files in os.walk(res):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(root, name)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            new = re.sub(r'\s+android:lStar="[^"]*"', "", new)
            new = re.sub(r'<item name="android:lStar">[^<]*</item>|<attr name="android:lStar"\s*/>', "", new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def manifest_package(path):
    m = re.search(r'package="([^"]+)"', open(path, encoding="utf-8").read())
    return m.group(1) if m else None


def merged_manifest(libraries):
    """The app manifest plus the library entries the app needs at run time."""
    text = open(os.path.join(BASE, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
    initializers, components = [], []
    for manifest in libraries:
        lib = open(manifest, encoding="utf-8").read()
        lib_package = manifest_package(manifest)
        # androidx.startup initializers (how supabase-kt and lifecycle get the application).
        for meta in re.findall(r'<meta-data[^>]*android:value="androidx.startup"[^>]*/>', lib, re.S):
            initializers.append(meta)
        # Activities that test libraries declare (ComponentActivity for compose tests, ...).
        for activity in re.findall(r'<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>', lib, re.S):
            name = re.search(r'android:name="([^"]+)"', activity).group(1)
            if name.startswith("."):
                activity = activity.replace('"' + name + '"', '"' + lib_package + name + '"', 1)
            components.append(activity)
    extra = ""
    if initializers:
        extra += ('\n        <provider android:name="androidx.startup.InitializationProvider"'
                  ' android:authorities="' + APP_PACKAGE + '.androidx-startup" android:exported="false">\n            '
                  + "\n            ".join(sorted(set(initializers))) + "\n        </provider>")
    if components:
        extra += "\n        " + "\n        ".join(components)
    text = text.replace("</application>", extra + "\n    </application>", 1)
    out = os.path.join(WORK, "manifest", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, "w", encoding="utf-8").write(text)
    return out


def build_config(values):
    path = os.path.join(GEN, *APP_PACKAGE.split("."), "BuildConfig.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    lines = ["package " + APP_PACKAGE + ";", "", "/** Generated by tools/android-build.py from the pom's properties. */",
             "public final class BuildConfig {", "  public static final boolean DEBUG = true;",
             '  public static final String APPLICATION_ID = "' + APP_PACKAGE + '";']
    for key, value in values:
        lines.append('  public static final String %s = "%s";' % (key, value.replace("\\", "\\\\").replace('"', '\\"')))
    lines += ["  private BuildConfig() {}", "}", ""]
    open(path, "w", encoding="utf-8").write("\n".join(lines))


def main():
    values = [arg.split("=", 1) for arg in sys.argv[1:]]
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(TEST_CLASSES, exist_ok=True)
    res_dirs, asset_dirs, packages, manifests = [], [], [], []
    for group, artifact, kind, scope, path in artifacts():
        if kind != "aar":
            continue
        dest = os.path.join(WORK, "aars", group + "-" + artifact)
        unpack(path, dest, TEST_CLASSES if scope == "test" else CLASSES)
        manifest = os.path.join(dest, "AndroidManifest.xml")
        if os.path.exists(manifest):
            manifests.append(manifest)
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        assets = os.path.join(dest, "assets")
        if os.path.isdir(assets):
            asset_dirs.append(assets)
        r_txt = os.path.join(dest, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0 and os.path.exists(manifest):
            packages.append(manifest_package(manifest))
    manifest = merged_manifest(manifests)

    # R and BuildConfig are made again only when their inputs changed.
    inputs = "\n".join(sys.argv[1:] + [open(manifest, encoding="utf-8").read()] + sorted(
        "%s %s" % (os.path.join(root, f), os.path.getmtime(os.path.join(root, f)))
        for top in [os.path.join(BASE, "src", "main", "res")] + res_dirs
        for root, _, files in os.walk(top) for f in files))
    stamp = os.path.join(WORK, "inputs.txt")
    if os.path.exists(stamp) and open(stamp, encoding="utf-8").read() == inputs \
            and os.path.exists(os.path.join(CLASSES, *APP_PACKAGE.split("."), "R.class")):
        write_test_config(manifest)
        return

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    apk = os.path.join(WORK, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    for assets in asset_dirs:
        cmd += ["-A", assets]
    extra = sorted(set(p for p in packages if p and p != APP_PACKAGE))
    if extra:
        cmd += ["--extra-packages", ":".join(extra)]
    cmd += ["-J", GEN, "-F", apk]
    subprocess.run(cmd, check=True)

    build_config(values)
    sources = [os.path.join(root, f) for root, _, files in os.walk(GEN) for f in files if f.endswith(".java")]
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", CLASSES] + sources, check=True)
    write_test_config(manifest)
    open(stamp, "w", encoding="utf-8").write(inputs)


def write_test_config(manifest):
    apk = os.path.join(WORK, "resources.ap_")
    config = os.path.join(TEST_CLASSES, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, APP_PACKAGE))


if __name__ == "__main__":
    main()
