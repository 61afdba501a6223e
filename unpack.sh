#!/usr/bin/env bash
# Called by Maven: unpacks the AARs that maven-dependency-plugin copied into target/$1, puts
# their classes into target/$2 and, for the main AARs, runs aapt once over the app's resources
# and theirs, which writes R (the app's and each library's) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
src=target/$1 out=target/$2
mkdir -p "$out"
res=() pkgs=()
for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    dir=target/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" '*.class' -d "$out"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
[ "$1" = aar ] || exit 0
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$extra" -F target/resources.ap_
