#!/usr/bin/env bash
# Run by Maven in generate-sources: what Maven can't do for an Android build.
# Capacitor comes from npm; each AAR's classes join the class path and its resources join the
# app's; aapt (Debian's, against framework-res of API 29) makes the R classes and resource APK;
# Robolectric finds them through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d $CAP ] || npm install --no-audit --no-fund
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
mkdir -p $T/classes $T/test-classes/com/android/tools $T/gen $T/assets
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -qo $aar -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    # aapt v1 rejects the <id name="x"/> shorthand
    find $d/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S $d/res)
  fi
  [ -s $d/R.txt ] && pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
# The tests' own AARs (Robolectric's androidx.test:monitor) go on the test class path alone
for aar in $T/test-aar/*.aar; do
  if [ ! -f $T/aar/${aar##*/} ]; then
    unzip -p $aar classes.jar > $T/test.jar && unzip -qo $T/test.jar -d $T/test-classes
  fi
done
cp -r $CAP/assets/. $T/assets/
# API 29 has no microphone service type: aapt gets the manifest without it, Robolectric the whole
sed 's/android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
# The app keeps the R.java of its sources, with the ids that res/values/public.xml pins
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/gen \
  --custom-package com.getcapacitor.android --extra-packages $pkgs
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.obnerix.app
PROPS
