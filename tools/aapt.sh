#!/usr/bin/env bash
# Build step run by Maven (generate-sources): opens the AAR libraries, puts their classes into
# target/classes, compiles the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and the R classes, and tells Robolectric where both are.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
rm -rf "$target/aar-open" "$target/generated-sources/r"
mkdir -p "$target/aar-open" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-open/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 cannot read a few forms that aapt2 accepts; the copy is rewritten, never the source.
    find "$dir/res" -name '*.xml' -print0 | xargs -0 sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr[^>]*name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#(<attr)[[:space:]]+format="[^"]*"([^>]*name="android:[^"]*")#\1\2#g' \
      -e 's#"@id/#"@+id/#g'
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$target/android-all-link.jar" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"

# The committed R classes of the app and of fragment carry the same ids (values/public.xml).
rm -f "$target/generated-sources/r/com/evlenor/obdscanner/R.java" \
      "$target/generated-sources/r/androidx/fragment/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.evlenor.obdscanner
EOF
