#!/usr/bin/env bash
# Build step without Gradle (called by pom.xml in generate-sources, with target/ as $1):
# unpacks the AARs, puts their classes into target/classes, and runs Debian's aapt once to make
# the R classes of the app's libraries and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=$1
GEN=$T/generated-sources/aapt
mkdir -p "$T/aar-x" "$T/aar-res" "$T/classes" "$T/test-aar-classes" "$GEN"
unpack() { # aar, folder for its classes
  local name; name=$(basename "$1" .aar)
  if [ ! -e "$T/aar-x/$name/AndroidManifest.xml" ]; then
    rm -rf "$T/aar-x/$name"; mkdir -p "$T/aar-x/$name"
    unzip -q -o "$1" -d "$T/aar-x/$name"
  fi
  if [ ! -e "$2/.$name" ]; then
    for jar in "$T/aar-x/$name/classes.jar" "$T/aar-x/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi  # META-INF/*.kotlin_module included: kotlinc needs it
    done
    touch "$2/.$name"
  fi
}
for aar in "$T"/aar/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/test-aar/*.aar; do unpack "$aar" "$T/test-aar-classes"; done

# aapt 1 reads neither <id name=".."/> nor the API 31 attribute android:lStar: rewrite a copy.
res_args=() pkgs=www.jalvelia.aeedriverlib
for dir in "$T"/aar-x/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  pkgs="$pkgs:$pkg"
  [ -d "$dir/res" ] || continue
  if [ ! -d "$T/aar-res/$name" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
  fi
  res_args+=(-S "$T/aar-res/$name")
done
aapt package -f -m -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets --auto-add-overlay --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
# The app's own R stands in src/main/java (its ids are pinned by res/values/public.xml).
rm -f "$GEN/hu/ixsavan/fruitmobil/R.java"
