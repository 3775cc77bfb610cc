#!/usr/bin/env bash
# Android resources for the Maven build; run by exec-maven-plugin in generate-sources.
# In:  target/aars/*.aar (maven-dependency-plugin), src/main/AndroidManifest.xml, src/main/res
# Out: target/generated-sources/r/**/R.java (app package, com.dg.cloud.dropbox, each library with an R.txt)
#      target/resources.ap_ (binary resources read by Robolectric)
#      target/classes/** (classes.jar of every AAR, so javac and surefire see them)
#      target/test-classes/com/android/tools/test_config.properties (tells Robolectric where resources.ap_ is)
# Needs: aapt, android-framework-res, unzip (Debian packages).
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S src/main/res)       # first -S wins, so the app's own resources go first
pkgs=com.dg.cloud.dropbox:com.dg.android.common:androidx.loader   # extra R packages the code imports (same ids as the app's R)
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # aapt v1 rejects <id name=".."/> in values, format= on an android: attr in a styleable,
    # and a layout's @id/x used before its @+id/x
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#"@id/#"@+id/#g' {} +
  fi
  # a library's code reads its own R class at run time when its R.txt is not empty
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" \
  --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.ap_"

echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
# the app keeps its own copy of the Manifest class aapt writes for the declared <permission>s
rm -f "$T/generated-sources/r/com/dg/gtd/android/lite/Manifest.java"
