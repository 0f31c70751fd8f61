#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aar, puts their classes
# on the class paths, and links src/main/res with their resources through Debian's aapt into R
# classes and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  case $(basename "$d") in androidx.test.*) out=$t/test-classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ "$out" = "$t/classes" ] && [ -d "$d/res" ]; then
    # aapt v1 rejects three things that newer tools write in these copies.
    sed -i -e '/<attr name="android:lStar"/d' \
      -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' \
      -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar on SDK 31 and later.
find "$t/generated-sources/r" -name R.java -exec sed -i \
  's/^\( *\)public static int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' {} +
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=selvevex.voice2pc\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
