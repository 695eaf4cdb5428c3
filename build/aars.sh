#!/usr/bin/env bash
# Run by Maven (generate-sources, from the project root) after maven-dependency-plugin copied
# the AARs to target/aars/{main,test}. Puts the classes of main AARs into target/classes and of
# test-only AARs into target/test-aars (surefire's additionalClasspathElement), then runs aapt
# once for every R class and target/resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target; X=$T/aars/x; mkdir -p "$T/classes" "$T/test-aars/com/android/tools" "$X"
res=(); pkgs=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  n=$(basename "$aar" .aar); out=$T/classes
  if [[ $aar == */test/* ]]; then [ -e "$T/aars/main/$n.aar" ] && continue; out=$T/test-aars; fi
  rm -rf "${X:?}/$n"; unzip -qo "$aar" -d "$X/$n"
  for j in "$X/$n"/classes.jar "$X/$n"/libs/*.jar; do
    if [ -e "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$X/$n/res" ]; then res+=(-S "$X/$n/res"); fi
  # only libraries with resources (non-empty R.txt) have code that reads their own R class
  if [ -s "$X/$n/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$n/AndroidManifest.xml" | head -1)")
  fi
done
app=(); if [ -d src/main/res ]; then app=(-S src/main/res); fi
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${app[@]}" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$T/resources.ap_"
cat > "$T/test-aars/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dalnolia.djremixsalamtresnofullbass
P
