#!/usr/bin/env bash
# Build step Maven cannot do: unpacks the AARs that maven-dependency-plugin copied to target/aars
# (classes into target/classes, test-only ones into target/test-classes), links the app's and the
# libraries' resources with aapt2 into target/resources.ap_, writes R for every package, and
# points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
T=$base/target
W=$T/aar-work
mkdir -p "$W" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# aapt2 cannot read android-all 15's table: link against API 34's, stored uncompressed.
if [ ! -f "$T/framework.apk" ]; then
    (cd "$T/framework" && zip -q -0 "$T/framework.apk" AndroidManifest.xml resources.arsc)
fi

packages=()
libs=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$W/$name
    dest=$T/classes
    case $name in androidx.test.*) dest=$T/test-classes ;; esac
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then
                unzip -q -o "$jar" -d "$dest"
            fi
        done
        rm -f "$dest/module-info.class" "$dest/META-INF/MANIFEST.MF"
        if [ "$dest" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
        fi
    fi
    if [ -f "$dir/res.zip" ]; then
        libs+=(-R "$dir/res.zip")
    fi
    if [ "$dest" = "$T/classes" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

rm -f "$W/app.zip"
aapt2 compile --dir src/main/res -o "$W/app.zip"
# The tests' assets (an upgrade script) go into the apk, where Robolectric reads assets from.
aapt2 link -o "$T/resources.ap_" --manifest src/main/AndroidManifest.xml -I "$T/framework.apk" -A src/test/assets \
    --java "$T/generated-sources/r" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "${libs[@]}" -R "$W/app.zip"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zenlevex.otp.authenticator
PROPS
