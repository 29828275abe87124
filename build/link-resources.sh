#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes into target/classes, their resources for aapt.
# Then Debian's aapt links the app's, Capacitor's and the AARs' resources: the R classes of each package into
# target/generated-sources/r, and the resource APK that Robolectric reads through test_config.properties.
# Usage: link-resources.sh CAPACITOR_SRC_MAIN (run by Maven from the project's root)
set -euo pipefail
capacitor=$1
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes/com/android/tools" "$target/generated-sources/r"

packages=com.getcapacitor.android
resources=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know aapt2's <id name="..."/> tag.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$dir/res")
    fi
done

aapt package -f -x -M build/android-attrs/AndroidManifest.xml -S build/android-attrs/res \
    -F "$target/android-attrs.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$target/android-attrs.apk" -I "$framework" \
    -S src/main/res -S "$capacitor/res" "${resources[@]}" -A "$capacitor/assets" \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    2> >(grep -v 'entryCount\|entry count' >&2) # aapt warns at each use of the attributes beyond framework-res's

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.jalvonia.app
PROPERTIES
