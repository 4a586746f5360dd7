#!/usr/bin/env bash
# Build helper, run by Maven before compiling: installs Capacitor from npm, unpacks the AARs that
# Maven copied to target/aars (classes into target/classes, res beside), rewrites their res where
# Debian's aapt1 can't read it, then makes the R classes and the resource apk (target/app.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor
[ -d "$capacitor" ] || npm ci --no-audit --no-fund
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/classes" "$target/generated-sources/r"
resources=(-S src/main/res -S "$capacitor/src/main/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    # material gives only MaterialColors here, which needs none of its res. The app compiles its
    # own EdgeToEdgeUtils, so the library's copy of that class is left out.
    case "$dir" in */material-*)
        rm -f "$target/classes/com/google/android/material/internal/EdgeToEdgeUtils.class"
        continue ;;
    esac
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        # aapt1 wants ids as items, and knows no android:lStar (API 31): a local attr keeps its
        # styleable index.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
            -e 's#\s(android|app):lStar="[^"]*"##g' {} +
        resources+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
cp -r "$capacitor/src/main/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/app.ap_"
