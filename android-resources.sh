#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support AARs that
# copy-dependencies left in target/aars, puts their classes on the class path,
# links the app's and the AARs' resources with aapt into target/resources.ap_
# (R sources into target/generated-sources/r) and writes the config through
# which Robolectric finds the manifest, the assets and that resource apk.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD target=$PWD/target main=$PWD/src/main
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    dest="$target/classes"
    case "$aar" in */androidx.test*) dest="$target/test-classes" ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$main/res" "${res[@]}" -A "$main/assets" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.mediacompat \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev455392.app968899
PROPS
