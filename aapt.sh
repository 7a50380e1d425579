#!/bin/bash
# Run by Maven in generate-sources, with the build directory as its argument: unpacks the AARs that
# copy-dependencies put into OUT/aar and OUT/test-aar, puts their classes on the main class path,
# and has Debian's aapt make R (for the app and for each AAR's package) and the resource apk that
# Robolectric loads.
set -e
cd "$(dirname "$0")"
OUT=${1:-$PWD/target}
for a in "$OUT"/aar/*.aar "$OUT"/test-aar/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
done
mkdir -p "$OUT/classes"
S=""; PK=""
for d in "$OUT"/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd "$OUT/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ])
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) knows <item type="id" name=".."/>, not the newer <id name=".."/>
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml
    S="$S -S $d/res"; PK="$PK:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
mkdir -p "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S --auto-add-overlay --extra-packages "${PK#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"
# the manifest declares the push permission, so aapt writes a Manifest.java; the project keeps its own (com.branetra.news.Manifest)
rm -f "$OUT/generated-sources/r/com/branetra/news/Manifest.java"
# Robolectric reads this file to find the app's manifest and its binary resources
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.branetra.news
P
