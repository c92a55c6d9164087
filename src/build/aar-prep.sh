#!/bin/bash
# Runs in generate-sources after dependency:copy-dependencies filled $T/aar with every AAR.
# AAR classes -> $T/classes; app + AAR res -> $T/resources.ap_ (aapt v1); R.java for the app
# and each AAR package -> $T/generated-sources/r; Robolectric's test_config.properties.
set -euo pipefail
T=$1; BASE=$(cd "$(dirname "$0")/../.." && pwd); FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar-x" "$T/generated-sources/r"; mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/rtxt" "$T/classes/com/android/tools"
S=()
for a in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"; unzip -qqo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$T/classes"; done
  [ -d "$d/res" ] && S+=(-S "$d/res")
done
rm -rf "$T/classes/META-INF" "$T/aar"   # copy-dependencies refills it each build; stale versions would clash in aapt
python3 "$BASE/src/build/fixres.py" "$T"/aar-x/*/res
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" -A "$BASE/src/main/assets" "${S[@]}" \
  -I $FW -J "$T/generated-sources/r" --output-text-symbols "$T/rtxt" -F "$T/resources.ap_"
python3 "$BASE/src/build/genr.py" "$T/rtxt/R.txt" "$T/generated-sources/r" "$T"/aar-x/*
printf '%s\n' "android_merged_manifest=$BASE/src/main/AndroidManifest.xml" \
  "android_resource_apk=$(cd "$T" && pwd)/resources.ap_" "android_custom_package=com.mitazo.welvetor" \
  > "$T/classes/com/android/tools/test_config.properties"
