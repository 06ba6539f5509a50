"""Run by Maven first: puts androidx and its R classes on the class path; makes the resource apk."""
import glob, io, os, re, subprocess, zipfile

# group (androidx. unless org.) version: artifacts (AARs, or jars so named); the last six: tests
ARTIFACTS = """
compose.animation 1.8.2: animation-android animation-core-android
compose.foundation 1.8.2: foundation-android foundation-layout-android
compose.material 1.8.2: material-ripple-android
compose.runtime 1.8.2: runtime-android runtime-saveable-android
compose.ui 1.8.2: ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
compose.material3 1.3.2: material3-android
compose.material 1.7.8: material-icons-core-android material-icons-extended-android
activity 1.9.3: activity activity-compose
lifecycle 2.8.7: lifecycle-common-jvm.jar lifecycle-viewmodel-savedstate lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android
core 1.13.1: core core-ktx
savedstate 1.2.1: savedstate
emoji2 1.4.0: emoji2
customview 1.0.0: customview-poolingcontainer
tracing 1.0.0: tracing
arch.core 2.2.0: core-common.jar core-runtime
collection 1.5.0: collection-jvm.jar
org.jetbrains.kotlinx 1.8.1: kotlinx-coroutines-core-jvm.jar kotlinx-coroutines-android.jar
org.jetbrains.kotlin 2.2.21: kotlin-stdlib.jar
compose.ui 1.7.6: ui-test-android ui-test-junit4-android
test 1.8.0: monitor
test 1.7.0: core
test.espresso 3.7.0: espresso-core espresso-idling-resource
org.jetbrains.kotlinx 1.8.1: kotlinx-coroutines-test-jvm.jar
org.hamcrest 1.3: hamcrest-library.jar"""
ids = {}  # one app-range id per type and name


def unpack(path):
    archive = zipfile.ZipFile(path)
    if path.endswith('.aar'):
        fields = {}
        for entry in archive.read('R.txt').decode().splitlines():
            java_type, type, field, value = entry.split(' ', 3)
            if type != 'styleable':
                value = hex(ids.setdefault((type, field), 0x7f010000 + len(ids)))
            fields.setdefault(type, []).append(f'public static {java_type} {field} = {value};')
        package = re.search(rb'package="(.+?)"', archive.read('AndroidManifest.xml'))[1].decode()
        os.makedirs(folder := 'target/r/' + package, exist_ok=True)
        with open(f'{folder}/R.java', 'w') as java:
            java.write(f'package {package}; public final class R {{' + ''.join(
                f'\npublic static final class {type} {{' + ' '.join(lines) + '}' for type, lines in fields.items()) + '}')
        archive = zipfile.ZipFile(io.BytesIO(archive.read('classes.jar')))
    archive.extractall('target/classes')


for line in ARTIFACTS.split('\n')[1:]:
    group, version = line.split(':')[0].split()
    group = group if group.startswith('org.') else 'androidx.' + group
    for name in line.split(': ')[1].split():
        artifact, _, kind = name.partition('.')
        path = f'target/deps/{artifact}-{version}.{kind or "aar"}'
        if not os.path.exists(path):
            subprocess.run(['mvn', '-q', 'dependency:copy', f'-Dartifact={group}:{artifact}:{version}:{kind or "aar"}',
                            '-DoutputDirectory=target/deps'], check=True)
        unpack(path)
subprocess.run(['javac', '-d', 'target/classes', *glob.glob('target/r/*/R.java')], check=True)

subprocess.run(['aapt', 'package', '-f', '-M', 'src/main/AndroidManifest.xml', '-I',
                '/usr/share/android-framework-res/framework-res.apk', '-F', 'target/app.apk'], check=True)
