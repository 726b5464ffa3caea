#!/usr/bin/env python3
"""Build step (run by Maven at generate-sources): puts the classes of the AARs that Maven copied to
target/aars into target/classes, copies their resources (fixed for aapt1), has Debian's aapt make
the R classes, and writes the test_config.properties through which Robolectric finds them."""
import io, os, re, shutil, subprocess, sys, zipfile

T = os.path.abspath('target')
AARS, CLASSES, RES = f'{T}/aars', f'{T}/classes', f'{T}/aar-res'
MANIFEST = os.path.abspath('src/main/AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APK = f'{T}/resources.ap_'
APP_PACKAGE = 'com.landato.coach'
EXTRA = ['com.landato.shared']


def fix_xml(text):
    # aapt1 knows neither the aapt2 short form of an id nor android:lStar (framework-res is API 29).
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s+android:lStar="[^"]*"|<attr name="android:lStar"\s*/>', '', text)
    return re.sub(r'<item name="android:lStar">[^<]*</item>', '', text)


def unpack_jar(data, name, services):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.namelist():
            if entry.endswith('/'):
                continue
            if entry.startswith('META-INF/services/'):
                services.setdefault(entry, []).append(jar.read(entry))
            elif entry.endswith('.kotlin_module'):
                out = f'{CLASSES}/META-INF/{name}_{os.path.basename(entry)}'
                os.makedirs(os.path.dirname(out), exist_ok=True)
                open(out, 'wb').write(jar.read(entry))
            elif not entry.startswith('META-INF/'):
                out = f'{CLASSES}/{entry}'
                os.makedirs(os.path.dirname(out), exist_ok=True)
                open(out, 'wb').write(jar.read(entry))


def main():
    shutil.rmtree(RES, ignore_errors=True)
    services, res_dirs, packages = {}, [], []
    for aar in sorted(os.listdir(AARS)):
        name = aar[:-len('.aar')]
        with zipfile.ZipFile(f'{AARS}/{aar}') as z:
            names = z.namelist()
            for entry in names:
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    unpack_jar(io.BytesIO(z.read(entry)), f'{name}_{os.path.basename(entry)[:-4]}', services)
            res = [e for e in names if e.startswith('res/') and not e.endswith('/')]
            rtxt = z.read('R.txt').strip() if 'R.txt' in names else b''
            package = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
            if res or rtxt:
                packages.append(package)
            if res:
                root = f'{RES}/{name}'
                for entry in res:
                    out = f'{root}/{entry}'
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    data = z.read(entry)
                    if entry.endswith('.xml'):
                        data = fix_xml(data.decode('utf-8')).encode('utf-8')
                    open(out, 'wb').write(data)
                res_dirs.append(f'{root}/res')
    for entry, parts in services.items():
        out = f'{CLASSES}/{entry}'
        os.makedirs(os.path.dirname(out), exist_ok=True)
        open(out, 'wb').write(b'\n'.join(p.rstrip(b'\n') for p in parts) + b'\n')

    # Robolectric reads (from the resource APK too) a test copy of the manifest that also declares
    # the bare ComponentActivity in which compose rules without an app activity host their content.
    test_manifest = f'{T}/test-manifest/AndroidManifest.xml'
    os.makedirs(os.path.dirname(test_manifest), exist_ok=True)
    with open(MANIFEST) as f:
        text = f.read().replace('</application>', '    <activity android:name="androidx.activity.ComponentActivity" />\n    </application>')
    with open(test_manifest, 'w') as f:
        f.write(text)

    gen = f'{T}/generated-sources/r'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', test_manifest, '-S', 'src/main/res']
    for d in res_dirs:
        cmd += ['-S', d]
    extra = [p for p in dict.fromkeys(EXTRA + packages) if p != APP_PACKAGE]
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', APK, '--extra-packages', ':'.join(extra)]
    subprocess.run(cmd, check=True)

    props = f'{T}/test-classes/com/android/tools/test_config.properties'
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, 'w') as f:
        f.write(f'android_merged_manifest={test_manifest}\nandroid_resource_apk={APK}\n'
                f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    sys.exit(main())
