#!/usr/bin/env bash
# Build step (called by the pom in generate-sources): Maven puts no AAR on a class path, so each AAR
# that Maven copied into target/aar is unpacked here, its classes go into target/classes, and its
# res/ is linked with src/main/res by Debian's aapt against framework-res.apk into R.java (one R
# per package) and target/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=() packages=com.ifaa.esfaceauth
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x "META-INF/*" 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alderel.auth.h5
PROPS
