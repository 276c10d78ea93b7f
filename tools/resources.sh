#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs' classes, then compiles and links the
# app's and the libraries' resources with Debian's aapt2, every app id pinned to the checked-in
# src/main/java/in/net/telneren/activity/R.java. Writes target/resources.ap_, the R classes and
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/res-zips" "$T/classes" "$T/libs-classes" "$T/test-classes/com/android/tools"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"

links=() pkgs=()
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar) d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/libs-classes" -x 'META-INF/*'
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then aapt2 compile --dir "$d/res" -o "$T/res-zips/$n.zip"; fi
  fi
  [ -f "$T/res-zips/$n.zip" ] && links+=("$T/res-zips/$n.zip")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
cp -r "$T/libs-classes/." "$T/classes/"

# --stable-ids from R.java (decimal ids): "in.net.telneren:<type>/<name> = 0x7f......"; styles take dots for underscores.
awk '/static final class/ { t = $5 }
     t != "styleable" && /public static int/ { name = $4; id = $6; sub(/;/, "", id)
       if (t == "style") gsub(/_/, ".", name)
       printf "in.net.telneren:%s/%s = 0x%08x\n", t, name, id }' \
  src/main/java/in/net/telneren/activity/R.java > "$T/stable-ids.txt"

rm -f "$T/app-res.zip"
aapt2 compile --dir src/main/res -o "$T/app-res.zip"
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --warn-manifest-validation --auto-add-overlay "${links[@]}" -R "$T/app-res.zip" --stable-ids "$T/stable-ids.txt" \
  --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --min-sdk-version 21 --target-sdk-version 30 --version-code 77 --version-name 7.0.7
# The hand-written in.net.telneren.activity.R is the app's own; aapt2 makes in.net.telneren.R beside it.
rm -rf "$T/generated-sources/r/in/net/telneren/activity"

mkdir -p "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=in.net.telneren
PROPS
# The class path of the libraries, for compiling single files by hand.
echo "$(cat "$T/jars.txt"):$T/libs-classes" > "$T/cp.txt"
