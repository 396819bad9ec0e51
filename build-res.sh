#!/usr/bin/env bash
# Run by Maven in generate-sources (argument: the target folder). Unpacks the classes of the
# support library's AARs into target/classes (and Robolectric's AARs into target/test-classes),
# then has Debian's aapt make R for the app and each library package, and the resource apk that
# Robolectric loads.
set -euo pipefail
target=$1
res_args=()
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # AAR, classes folder; unpacks the AAR into $target/aar/<name> and sets $unpacked to it
  local aar=$1 out=$2 dir
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
  done
  unpacked=$dir
}

while IFS= read -r aar; do
  unpack "$aar" "$target/classes"
  [ -d "$unpacked/res" ] && res_args+=(-S "$unpacked/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
done < <(find "$target/aars" -name '*.aar' | sort)

if [ -d "$target/test-aars" ]; then
  while IFS= read -r aar; do
    unpack "$aar" "$target/test-classes"
  done < <(find "$target/test-aars" -name '*.aar' | sort)
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/partner.ap_"
