#!/bin/bash
# Unpacks the AARs onto the class path and links the app's resources with aapt (one R per package).
set -e
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=()
PKGS=(tw.com.caldara.firefly com.ixdadex.guest com.ixdadex.parent com.ixdadex.student com.ixdadex.teacher)
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*' || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x "META-INF/*" || true; done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in $T/aar-test/*.aar; do  # test-only AARs (Robolectric's androidx.test) onto the test class path
  [ -f "$T/aar/$(basename "$aar")" ] && continue
  d=$T/aar-x/test-$(basename "$aar" .aar)
  mkdir -p "$d" $T/test-classes && unzip -q -o "$aar" classes.jar -d "$d" && unzip -q -o "$d/classes.jar" -d $T/test-classes -x 'META-INF/*' || true
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=tw.com.caldara.onecampusmobile
P
