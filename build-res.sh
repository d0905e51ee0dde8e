#!/usr/bin/env bash
# The steps Maven can't do (run by the pom in generate-sources): unpack the AARs that
# maven-dependency-plugin copied to target/aar, put their classes on the class path, package
# src/main/res with the AARs' resources through Debian's aapt, and tell Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # Test libraries (androidx.test) go on the test class path only.
    case "$(basename "$aar")" in
        androidx.test*) out="$T/test-classes" ;;
        *) out="$T/classes" ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    # A library with resources gets its R class, under the package its manifest names.
    if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# --custom-package names a library, so aapt writes no second com.valvolio.abr.player.R:
# the hand-written R.java stays the app's R, and res/values/public.xml pins its ids.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
    -F "$T/resources.apk" -J "$T/generated-sources/aapt" \
    --custom-package "${packages[0]}" --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.valvolio.abr.player
EOF
