#!/usr/bin/env bash
# Merges the classes.jar of every AAR in $1/aar into $1/aar-classes.jar, and zips their res/ folders into $1/aar-res.zip.
set -euo pipefail
target=$1
rm -rf "$target/aar-classes" "$target/aar-classes.jar"
mkdir -p "$target/aar-classes"
cd "$target/aar-classes"
for f in "$target"/aar/*.aar; do
  unzip -p "$f" classes.jar > ../classes.tmp.jar 2>/dev/null || continue
  unzip -qo ../classes.tmp.jar -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 2>/dev/null || true
  # libs/*.jar inside an AAR are part of it too
  for l in $(unzip -Z1 "$f" 'libs/*.jar' 2>/dev/null); do unzip -p "$f" "$l" > ../lib.tmp.jar; unzip -qo ../lib.tmp.jar -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' || true; done
done
rm -f ../classes.tmp.jar ../lib.tmp.jar
jar cf "$target/aar-classes.jar" .
# The res/ of each AAR, one folder each (aapt takes each as a -S dir), zipped into aar-res.zip. Two mechanical rewrites let
# the Debian aapt (aapt1, API-29 framework-res) read them, each resource staying as it is:
# - aapt2's short form <id name="x"/> (activity, lifecycle, savedstate) becomes aapt1's <item name="x" type="id"/>;
# - core's styleable ColorStateListItem names android:lStar (API 31), which that framework lacks: it becomes a local attr
#   of the same R field name (ColorStateListItem_android_lStar, read by ColorStateListInflaterCompat); a colour list that
#   sets android:lStar would not compile against that framework anyway.
rm -rf "$target/aar-res" "$target/aar-res.zip"
for f in "$target"/aar/*.aar; do
  unzip -Z1 "$f" 'res/*' 2>/dev/null | grep '[^/]$' >/dev/null || continue
  d="$target/aar-res/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" 'res/*' -d "$d"
done
find "$target/aar-res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
cd "$target/aar-res" && jar cfM "$target/aar-res.zip" .
