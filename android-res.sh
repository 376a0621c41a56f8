#!/usr/bin/env bash
# Run by the build (generate-sources): puts the AARs that Maven copied to target/aars on the build.
# Each AAR's classes.jar goes into target/classes; aapt links src/main/res with every AAR's res
# into R.java (target/generated-sources/r) and one resource apk, which Robolectric loads through
# com/android/tools/test_config.properties. It also makes the backend stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' >/dev/null
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
PROPS
if [ ! -f "$t/backend-trust.p12" ]; then
  keytool -genkeypair -keystore "$t/backend.p12" -storepass backend -alias backend -keyalg RSA \
    -dname CN=www.scanhub.cloud -validity 3650 \
    -ext SAN=dns:www.scanhub.cloud,dns:app-backend.example,dns:www.app-backend.example
  keytool -exportcert -keystore "$t/backend.p12" -storepass backend -alias backend -file "$t/backend.crt"
  keytool -importcert -noprompt -keystore "$t/backend-trust.p12" -storepass backend -alias backend -file "$t/backend.crt"
fi
