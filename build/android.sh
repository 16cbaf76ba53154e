#!/usr/bin/env bash
# Unpacks the support library's AARs, which Maven puts on no class path, and links the app's
# resources with Debian's aapt: R for the app and each AAR's package, and the resource apk that
# Robolectric loads. Maven runs it in generate-sources with the build directory as $1.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
rm -rf "$aar/x" "$target/generated-sources/r"
mkdir -p "$aar/x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=()
packages=()
for file in "$aar"/all/*.aar; do
    name=$(basename "$file")
    dir=$aar/x/${name%.aar}
    unzip -qo "$file" -d "$dir"
    # The app's own AARs go on both class paths, those that only the tests bring on the tests'.
    if [ -f "$aar/main/$name" ]; then
        out=$target/classes
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    else
        out=$target/test-classes
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out"
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
