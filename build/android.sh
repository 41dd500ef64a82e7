#!/usr/bin/env bash
# Android steps that Maven has no plugin for, run in generate-sources:
# puts the AARs' classes on the class paths, makes R classes and the resource apk with aapt,
# writes Robolectric's test_config.properties and builds the native library stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar/res $T/generated-sources/r $T/native $T/tmp $T/assets

# The framework attributes that aapt can link against (Android 10's framework-res).
aapt dump resources $FRAMEWORK | sed -n 's/.*spec resource 0x01010[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > $T/aar/framework-attrs

unpack() { # aar, classes dir
  local aar=$1 out=$2 tmp jar name
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  # META-INF stays: Kotlin finds top-level functions through META-INF/*.kotlin_module.
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    name=$(basename "$aar" .aar)
    rm -rf "$T/aar/res/$name"; cp -r "$tmp/res" "$T/aar/res/$name"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> $T/aar/packages
  fi
  rm -rf "$tmp"
}

: > $T/aar/packages
for aar in $T/aar/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" $T/test-classes; done

# aapt v1 takes neither <id name="x"/> nor framework attributes newer than Android 10.
for f in $(find $T/aar/res -name '*.xml' -path '*values*'); do
  sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$f"
  { grep -o 'android:[A-Za-z0-9_]*' "$f" || true; } | sort -u | sed 's/android://' | while read -r attr; do
    grep -qx "$attr" $T/aar/framework-attrs || sed -i "/android:$attr[\"]/d; /\"android:$attr\"/d" "$f"
  done
done

RES=(-S src/main/res)
for d in $T/aar/res/*; do RES+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${RES[@]}" \
  -J $T/generated-sources/r --extra-packages "$(sort -u $T/aar/packages | paste -sd: -)" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galrinia.chat.next
PROPS

cc -shared -fPIC -o $T/native/libmatrix_sdk_ffi.so stubs/native/matrix_sdk_ffi.c
