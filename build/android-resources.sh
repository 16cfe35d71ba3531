#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks every AAR (classes onto the classpath, res for aapt),
# makes R for the app and each library with Debian's aapt, packs the resources and assets into an apk and
# tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target cap=node_modules/@capacitor/android/capacitor/src/main
fa=node_modules/@capacitor-community/firebase-analytics/android/src/main
res=(-S src/main/res -S $cap/res -S $fa/res) pkgs=com.getcapacitor.android:com.getcapacitor.community.firebaseanalytics
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $t/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes; done
  [ -d "$d/res" ] || continue
  # aapt v1 does not know the <id name=…/> shorthand
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res") pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.zalmetia.generali365
PROPS
for aar in $t/aar-test/*.aar; do unzip -q -o -p "$aar" classes.jar > $t/test.jar && unzip -q -o $t/test.jar -d $t/test-classes; done
