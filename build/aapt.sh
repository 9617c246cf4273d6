#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars (Maven puts no AAR on a class path, so
# their classes.jar is unpacked into target/classes), then links src/main/res with the res/ of each unpacked AAR against Debian's framework-res.apk:
# writes R.java for app.im and for each AAR package, the resource apk, and the
# test_config.properties through which Robolectric loads that apk (as the Android Gradle plugin would).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
out=target
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
for f in "$out"/aars/*.aar; do
  d="$out/aar/$(basename "$f" .aar)"
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d" 'classes.jar' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true
  # Debian's aapt reads no <id> tags: write them as id items
  find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null
  # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" 'META-INF/*.kotlin_module' -d "$out/classes" 2>/dev/null || true
done
res=() pkgs=()
# only the AARs of this build: an unpacked folder left from an earlier build is not linked
for f in "$out"/aars/*.aar; do
  d="$out/aar/$(basename "$f" .aar)"
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" \
  -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=app.im
PROPS
