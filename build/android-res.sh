#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths, and runs
# Debian's aapt over the app's and the libraries' resources: R classes with constant ids and the
# resource apk that Robolectric loads.  Usage: android-res.sh <project dir> <framework-res.apk>
set -euo pipefail
base=$1 framework=$2
t=$base/target
mkdir -p "$t/classes" "$t/test-classes" "$t/aar" "$t/generated-sources/r"

unpack() { # <aar> <classes dir>
  local dir=$t/aar/$(basename "$1" .aar)
  [ -d "$dir" ] && return 0
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 'module-info.class' 2>&1 | { grep -v 'excluded filename not matched' >&2 || true; }
  done
  [ -d "$dir/res" ] || return 0
  # Three rewrites that Debian's aapt (v1) needs.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
}
for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aars/test/*.aar; do
  [ -e "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

apk=$t/resources.ap_
sum=$(cd "$base/src/main" && find res assets AndroidManifest.xml -type f | sort | xargs md5sum | md5sum)
if [ -f "$apk" ] && [ "$sum" = "$(cat "$t/resources.sum" 2>/dev/null)" ]; then
  exit 0
fi
res=() packages=()
for aar in "$t"/aars/main/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 29 \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" -A "$base/src/main/assets" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$apk"
echo "$sum" > "$t/resources.sum"
