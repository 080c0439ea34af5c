#!/usr/bin/env bash
# Quick check of src/main/res and the manifest with aapt (a few seconds), against the AARs that a
# build already unpacked in target/aar: run it after each change to res/ and before committing one.
set -euo pipefail
cd "$(dirname "$0")/.."
args=(-S src/main/res)
for d in target/aar/*/res; do [ -d "$d" ] && args+=(-S "$d"); done
out=$(mktemp -d)
aapt package -f --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" -F "$out/r.ap_" && echo "res: ok"
rm -rf "$out"
