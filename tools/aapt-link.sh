#!/usr/bin/env bash
# Puts the AARs that maven-dependency-plugin copied to target/aar onto the class path (their
# classes.jar unzipped into target/classes) and links the app's resources with theirs through
# Debian's aapt (v1), writing R for the app (com.allator) and every AAR package, the resource
# table Robolectric loads, and Robolectric's test_config.properties.
# Usage: aapt-link.sh <basedir> <build dir>
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk
aars=$out/aar
classes=$out/classes
mkdir -p "$classes/META-INF/aar-extracted" "$out/generated-sources/r" "$out/generated-test-resources/robolectric/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 doesn't know aapt2's <id name="x"/> shorthand
        if [ -d "$dir/res" ]; then
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
        fi
    fi
    stamp=$classes/META-INF/aar-extracted/$name
    if [ ! -f "$stamp" ]; then
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
        done
        touch "$stamp"
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ] && ! { [ -f "$dir/classes.jar" ] && unzip -l "$dir/classes.jar" | grep -q " ${pkg//.//}/R.class$"; }; then
        packages+=("$pkg")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    "${assets[@]}" \
    --custom-package com.allator \
    --extra-packages "$extra" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_"

cat > "$out/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.allator
PROPS
