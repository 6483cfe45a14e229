#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here.
#   android.sh classes TARGET     unzip the AARs' classes.jar and libs/*.jar into TARGET/classes
#                                 (TARGET/test-classes for the test AARs)
#   android.sh resources AARS OUT MANIFEST ASSETS RES...   aapt over the app's res and the AARs' res:
#                                 R.java under OUT/r, the resource apk at OUT/resources.ap_
set -euo pipefail
step=$1; shift
case "$step" in
classes)
    target=$1
    for kind in aars:classes test-aars:test-classes; do
        src=$target/${kind%%:*}; dest=$target/${kind##*:}
        mkdir -p "$dest"
        for aar in "$src"/*.aar; do
            [ -e "$aar" ] || continue
            tmp=$(mktemp -d)
            unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
            for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
                # exit 11: a jar that holds nothing but META-INF
                [ -e "$jar" ] && { unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; }
            done
            rm -rf "$tmp"
        done
        # Kotlin 1.6 can't read the module metadata of libraries built with Kotlin 2.x.
        find "$dest" -name '*.kotlin_module' -delete
    done
    # rxbinding3 (Kotlin 1.3) keeps its module file: Kotlin finds its top-level functions through it.
    for aar in "$target"/aars/com.jakewharton.rxbinding3.*.aar; do
        [ -e "$aar" ] || continue
        tmp=$(mktemp -d)
        unzip -qo "$aar" classes.jar -d "$tmp" && unzip -qo "$tmp/classes.jar" 'META-INF/*.kotlin_module' -d "$target/classes"
        rm -rf "$tmp"
    done
    ;;
resources)
    aars=$1; out=$2; manifest=$3; assets=$4; shift 4
    mkdir -p "$out/unpacked" "$out/r"
    args=(); packages=(cn.kt.baselib)
    for aar in "$aars"/*.aar; do
        name=$(basename "$aar" .aar); dir=$out/unpacked/$name
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" 'AndroidManifest.xml' 'R.txt' 'res/*' -d "$dir" 2>/dev/null || true
        [ -d "$dir/res" ] && args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
    res=()
    for r in "$@"; do res+=(-S "$r"); done
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay -M "$manifest" \
        -I /usr/share/android-framework-res/framework-res.apk \
        "${res[@]}" "${args[@]}" --extra-packages "$extra" \
        $([ -d "$assets" ] && echo -A "$assets") -J "$out/r" -F "$out/resources.ap_"
    ;;
esac
