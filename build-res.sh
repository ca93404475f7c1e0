#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put in target/aar,
# puts their classes in target/classes, links every resource with aapt into target/app.apk (R classes
# into target/gen) and points Robolectric at that apk and the manifest.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/test-classes/com/android/tools target/gen
resources=(-S src/main/res -S $capacitor/res)
assets=(-A $capacitor/assets)
packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes ids only as <item type="id">.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
  fi
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
done
# --custom-package makes aapt write Capacitor's R instead of a second copy of the app's own R.java.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I target/framework.jar \
  "${resources[@]}" "${assets[@]}" -F target/app.apk -m -J target/gen \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf "android_resource_apk=$PWD/target/app.apk\nandroid_merged_manifest=$PWD/src/main/AndroidManifest.xml\n" > target/test-classes/com/android/tools/test_config.properties
