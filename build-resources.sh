#!/bin/bash
# Build step run by Maven (exec-maven-plugin): unpacks the support library AARs that
# dependency:copy-dependencies put under target/aar-files, puts their classes on the class path
# (main AARs into target/classes, test-only AARs into target/test-classes) and compiles the app's
# resources with aapt into R sources and target/resources.apk, which Robolectric reads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=(-S "$base/src/main/res")
packages=""
for kind in main test; do
    out="$target/classes"
    [ "$kind" = test ] && out="$target/test-classes"
    for aar in "$target/aar-files/$kind"/*.aar; do
        [ -f "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ "$kind" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            packages="${packages:+$packages:}$package"
        fi
    done
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.apk" --extra-packages "$packages"
