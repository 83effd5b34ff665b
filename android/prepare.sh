#!/usr/bin/env bash
# Copies ../src/main/java, less the files and folders in excluded-files.txt, into $1/java (the tree that is compiled),
# and generates R from ../src/main/res and the libraries' res (zip $3) with aapt into $1/generated-sources/r.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/.." && pwd)
target=$1
excluded=${2:-$here/excluded-files.txt}
# classes of files now left out must not linger from an earlier build
rm -rf "$target/java" "$target/generated-sources/r" "$target/classes"
mkdir -p "$target/java" "$target/generated-sources/r"
grep -vE '^\s*(#|$)' "$excluded" | sed 's/\s*#.*$//' > "$target/excluded.list" || true
cp -r "$root/src/main/java/." "$target/java/"
while read -r p; do if [ -n "$p" ]; then rm -rf -- "$target/java/${p%/}"; fi; done < "$target/excluded.list"
# The libraries' res/ (aars module, classifier res): one -S dir each, after the app's. aapt (aapt1) gives the first -S the
# precedence and adds the later ones' resources as overlays (--auto-add-overlay), so the app's res overrides the libraries'.
# r-packages.txt names the library packages whose R their classes read: aapt writes the merged R into each.
rm -rf "$target/aar-res"; mkdir -p "$target/aar-res"
libres=()
if [ -n "${3:-}" ]; then (cd "$target/aar-res" && unzip -qo "$3"); for d in "$target"/aar-res/*/res; do libres+=(-S "$d"); done; fi
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${libres[@]}" -A "$root/src/main/assets" -I "$framework" -F "$target/resources.ap_" \
  --extra-packages "$(tr '\n' ':' < "$here/r-packages.txt" | sed 's/:$//')"
# Robolectric (binary resources) finds the manifest and the compiled resources through this file.
mkdir -p "$target/test-config/com/android/tools"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.lantavia.security
PROPS
