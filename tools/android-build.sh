#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources).
# Maven only copies the AARs into target/aar/; this script unpacks each into target/aar/<artifact>/ and
#  - puts each AAR's classes.jar on the class path (unzipped into target/classes; Robolectric's
#    androidx.test AARs into target/test-classes),
#  - packages src/main/res, the manifest and assets with every AAR's res/ through Debian's aapt
#    against framework-res.apk, generating R for the app and every library package,
#  - writes com/android/tools/test_config.properties so that Robolectric finds what aapt made.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "aapt and android-framework-res are needed: apt-get install -y aapt android-framework-res" >&2
  exit 1
}
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for file in "$target"/aar/*.aar; do
  dir="${file%.aar}"
  [ -d "$dir" ] && [ "$dir" -nt "$file" ] || { rm -rf "$dir"; unzip -qo "$file" -d "$dir"; }
done
res_args=()
packages=()
for aar in "$target"/aar/*/; do
  name="$(basename "$aar")"
  out="$target/classes"
  case "$name" in androidx.test.*) out="$target/test-classes" ;; esac
  [ -f "$aar/classes.jar" ] && { unzip -qo "$aar/classes.jar" -d "$out" || [ $? = 11 ]; }
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/taltelor.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/taltelor.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.taltelor.app
PROPS
