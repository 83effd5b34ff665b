#!/usr/bin/env bash
# Merges the classes.jar of every AAR in $1/aar into $1/aar-classes.jar.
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
