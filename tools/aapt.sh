#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts each unpacked AAR's classes on the class path
# (target/classes; test-only ones into target/test-classes), then makes R for the app, the AARs and the stand-ins in stubs/res with Debian's
# aapt, and the resources apk that Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
STUB_PACKAGES=eu.inmite.android.lib.dialogs:com.michaelnovakjr.numberpicker
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
# The app's font (assets/fonts/weblysleek_ui) is not in the tree: Debian's DejaVu Sans stands in for it.
fonts=$T/assets/fonts/weblysleek_ui DEJAVU=/usr/share/fonts/truetype/dejavu
mkdir -p $fonts
cp $DEJAVU/DejaVuSans.ttf $fonts/weblysleekuisl.ttf
cp $DEJAVU/DejaVuSans-Oblique.ttf $fonts/weblysleekuisli.ttf
cp $DEJAVU/DejaVuSans-Bold.ttf $fonts/weblysleekuisb.ttf
res=(-S src/main/res -S stubs/res)
pkgs=$STUB_PACKAGES
for file in $T/aars/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $T/classes
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res+=(-S "$aar/res"); fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
done
for file in $T/test-aars/*.aar; do  # test-only AARs (androidx.test, for Robolectric)
  if [ ! -f "$T/aars/$(basename "$file")" ]; then
    unzip -qo -p "$file" classes.jar > $T/test-aar.jar && unzip -qo $T/test-aar.jar -d $T/test-classes
  fi
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $T/assets -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.teltania.habitbull
PROPS
