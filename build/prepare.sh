#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the Android libraries (AARs) that Maven
# copied to target/aars, puts their classes where javac and the tests find them, links the
# app's and the libraries' resources with aapt2 (resources.ap_ and R classes) and writes the
# file through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP_PKG=com.apps.ips.teacheraidepro4
mkdir -p $T && exec 9>$T/.prepare.lock && flock 9   # one run at a time
mkdir -p $T/classes $T/test-aar-classes $T/aar-unpacked $T/res-compiled $T/generated-sources/r

# aapt2: the jar holds one x86-64 binary; elsewhere it runs under qemu-user (build/setup-machine.sh)
if [ ! -x $T/tools/aapt2/aapt2 ]; then
  mkdir -p $T/tools/aapt2 && (cd $T/tools/aapt2 && jar xf ../aapt2.jar aapt2 && chmod +x aapt2)
fi
AAPT2=("$PWD/$T/tools/aapt2/aapt2")
if [ "$(uname -m)" != x86_64 ]; then
  AMD64_ROOT=${AMD64_ROOT:-/opt/amd64-root}
  [ -e "$AMD64_ROOT/lib64/ld-linux-x86-64.so.2" ] || { echo "prepare.sh: run build/setup-machine.sh first (x86-64 C library for qemu)" >&2; exit 1; }
  AAPT2=(qemu-x86_64 -L "$AMD64_ROOT" "$PWD/$T/tools/aapt2/aapt2")
fi

# 1. unpack each AAR once; its classes go to target/classes (androidx.test's to the tests only)
LIB_ZIPS=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../../../$aar")
    dest=$T/classes
    case "$name" in monitor-*|core-1.*-test*|runner-*) dest=$T/test-aar-classes ;; esac
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && jar xf "$OLDPWD/$j" && rm -rf META-INF/*.kotlin_module 2>/dev/null || true)
    done
    touch "$dir/.done"
  fi
  case "$name" in monitor-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    z=$T/res-compiled/$name.zip
    [ -f "$z" ] || "${AAPT2[@]}" compile --dir "$dir/res" -o "$z"
    LIB_ZIPS+=("$z")
  fi
done

# 2. the app's own resources, linked last so that they override the libraries'
rm -f $T/res-compiled/app.zip
"${AAPT2[@]}" compile --dir src/main/res -o $T/res-compiled/app.zip
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
"${AAPT2[@]}" link -o $T/resources.ap_ -I $T/tools/android-all.jar \
  --manifest src/main/AndroidManifest.xml --java $T/generated-sources/r \
  --auto-add-overlay --stable-ids src/main/stable-ids.txt \
  $(printf -- '-R %s ' "${LIB_ZIPS[@]}") -R $T/res-compiled/app.zip

# 3. R classes: the app's nested classes made non-final; each library's R extends them
python3 build/library_r.py $T/generated-sources/r $APP_PKG $T/aar-unpacked

# 4. Robolectric finds the manifest and the linked resources through this file
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
EOF
