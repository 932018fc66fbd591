#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin) after the androidx libraries are copied to target/aar:
# puts their classes on both class paths, links their resources and the app's into
# target/resources.apk with aapt2, compiles the libraries' R classes, and tells Robolectric
# where the manifest and that apk are. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/libs" "$t/gen"
mkdir -p "$t/libs" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
unpack() { unzip -qo "$1" -x module-info.class 'META-INF/versions/*' -d "$2"; }
packages=()
for lib in "$t"/aar/*; do
  if [[ $lib == *.jar ]]; then unpack "$lib" "$t/classes"; continue; fi
  dir=$t/libs/$(basename "$lib" .aar)
  unzip -qo "$lib" -d "$dir"
  unpack "$dir/classes.jar" "$t/classes"
  if [ -d "$dir/res" ]; then
    # Debian's framework-res is Android 10's, which has no android:lStar.
    [ -f "$dir/res/values/values.xml" ] && sed -i '/android:lStar/d' "$dir/res/values/values.xml"
    aapt2 compile --dir "$dir/res" -o "$dir.zip"
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=(--extra-packages "$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
for lib in "$t"/aar-test/*.aar; do unzip -p "$lib" classes.jar > "$t/libs/test.jar"; unpack "$t/libs/test.jar" "$t/test-classes"; done
aapt2 compile --dir src/main/res -o "$t/libs/app.zip"
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay --warn-manifest-validation \
  --java "$t/gen" "${packages[@]}" -o "$t/resources.apk" "$t"/libs/*.zip
find "$t/gen" -name R.java ! -path '*/com/quanedor/app/*' -print0 | xargs -0 javac -nowarn -d "$t/classes"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" \
  > "$t/test-classes/com/android/tools/test_config.properties"
