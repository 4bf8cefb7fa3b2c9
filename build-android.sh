#!/usr/bin/env bash
# Run by the Maven build in target/: unpacks the AARs that maven-dependency-plugin copied to aars/,
# puts their classes on the class path (classes/), makes R with aapt and tells Robolectric where
# the manifest and the resources are. $1 is the framework-res.apk that aapt links against.
set -e
top=$(dirname "$(readlink -f "$0")")
rm -rf aar
mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res= extra=
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes -x 'META-INF/*'; fi
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  # androidx.cardview keeps the project's own R, with its numbers.
  if [ -s "$d/R.txt" ] && [ "$package" != androidx.cardview ]; then extra="$extra:$package"; fi
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" $res \
  -I "$1" -J generated-sources/r -F resources.ap_ --extra-packages "${extra#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$top/src/main/AndroidManifest.xml" \
  "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
