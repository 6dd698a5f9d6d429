#!/usr/bin/env bash
# Android build steps that Maven lacks: unpacks the support AARs onto the class path, makes R with
# Debian's aapt and the AIDL interfaces with Debian's aidl, and tells Robolectric where the
# resources are. Run by Maven in generate-sources from the project's root.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/aidl

res_args=() packages=()
for kind in main test; do
    dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
    for aar in $T/aars/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
            done
        fi
        if [ $kind = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_

aidl --lang=java -I src/main/aidl -o $T/generated-sources/aidl $(find src/main/aidl -name 'I*.aidl')

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalrinex.vpn.free
PROPS
