#!/usr/bin/env bash
# Build step run by Maven (process-resources): AAR classes onto the class path, the forge script into
# the assets, resources packaged by aapt for Robolectric, and the stand-ins' host and trust settings.
set -euo pipefail
build=$1 framework=$2
cd "$(dirname "$0")"
mkdir -p "$build/classes" "$build/aar" "$build/assets" "$build/stubs"
for aar in "$build"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f "$build/aar/$name.jar" ] && continue
    unzip -q -o -p "$aar" classes.jar > "$build/aar/$name.jar"
    (cd "$build/classes" && unzip -q -o "../aar/$name.jar")
done
[ -d node_modules/node-forge ] || npm ci --silent --no-audit --no-fund
cp -r src/main/assets/. "$build/assets/"
cp node_modules/node-forge/dist/forge.min.js "$build/assets/"
# Glide reads its own resource id (com.bumptech.glide.R): its resources are packaged with the app's
# and aapt writes that R beside the app's.
mkdir -p "$build/glide" "$build/generated-sources/r"
unzip -q -o "$build"/aars/glide-*.aar 'res/*' -d "$build/glide"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S "$build/glide/res" --auto-add-overlay \
    --extra-packages com.bumptech.glide -m -J "$build/generated-sources/r" -A "$build/assets" \
    -I "$framework" -F "$build/resources.ap_"
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$build/assets
android_resource_apk=$build/resources.ap_
android_custom_package=de.eldanex.auroratv
CONFIG
[ ! -f stubs/https-setup.sh ] || bash stubs/https-setup.sh "$build/stubs"
