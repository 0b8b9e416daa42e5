#!/usr/bin/env bash
# Puts the copied AARs' classes on the class paths and makes R (and resources.apk) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/../target"
mkdir -p classes test-classes generated-sources/r
res=() pkgs=()
unpack() { # unpack AAR_DIR CLASSES_DIR
    for a in "$1"/*.aar; do
        [ -e "$a" ] || continue
        d=${a%.aar}
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
        if [ "$2" = classes ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack aar-main classes
unpack aar-test test-classes
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$extra" -F resources.apk
