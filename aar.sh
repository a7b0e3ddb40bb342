#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin listed the AAR files in target/aars.txt.
# 1) classes.jar of each AAR -> target/classes (so kotlinc, javac and surefire see them)
# 2) Debian's aapt (API 29 framework) builds target/resources.ap_ + R.java for the app and every library package
# 3) library R classes -> target/classes; the app keeps its own src/main/java/<pkg>/R.java (ids fixed by res/values/public.xml)
# 4) com/android/tools/test_config.properties tells Robolectric where the resources and manifest are
set -euo pipefail
T=$PWD/target; M=$PWD/src/main/AndroidManifest.xml
S=(); P=()
for f in $(tr ':' ' ' < "$T/aars.txt"); do
  d="$T/aar/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31; Debian's framework-res is API 29)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    S+=(-S "$d/res"); P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
APP=$(grep -o 'package="[^"]*"' "$M" | cut -d'"' -f2)
rm -rf "$T/r"; mkdir -p "$T/r"
# aapt links against API 29: attributes newer than that stay out of the manifest it reads
sed -E "s#[[:space:]]+android:(dataExtractionRules|foregroundServiceType)=\"[^\"]*\"##" "$M" > "$T/r/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/r/AndroidManifest.xml" -A src/main/assets -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$T/r" -F "$T/resources.ap_"
rm "$T/r/${APP//.//}/R.java"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" "$M" > "$T/test-classes/com/android/tools/test_config.properties"
