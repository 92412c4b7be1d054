#!/usr/bin/env bash
# Unzips the AARs that maven-dependency-plugin copied into $BUILD/aar-files (main) and
# $BUILD/test-aar-files (test-only) into $BUILD/aars/<name>/ and $BUILD/test-aars/<name>/, then
# compiles the app's Android resources with aapt (v1, Debian package `aapt`) against the
# API-29 framework-res.apk (Debian package `android-framework-res`), together with the res/
# folders of every AAR that Maven unpacked into $BUILD/aars, and:
#   - writes R.java for the app package and for every library package (--extra-packages)
#     into $BUILD/generated-sources/r  (added as a source root by build-helper)
#   - writes the binary resource package $BUILD/android/resources.ap_ (resources.arsc,
#     binary AndroidManifest.xml, compiled res/ and assets/) for Robolectric's binary mode
#   - writes $BUILD/test-classes/com/android/tools/test_config.properties, the file through
#     which Robolectric finds manifest, resource apk, assets and R package (as with AGP's
#     unitTests.includeAndroidResources = true).
# Usage: android-res.sh <basedir> <build dir>
set -euo pipefail

BASEDIR=$(cd "${1:?basedir}" && pwd)
BUILD=${2:?build directory}
mkdir -p "$BUILD"
BUILD=$(cd "$BUILD" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
AARS=$BUILD/aars
GEN=$BUILD/generated-sources/r
OUT=$BUILD/android
CONFIG_DIR=$BUILD/test-classes/com/android/tools

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

# 1. unzip each AAR into its own folder (only when the .aar is newer than the folder)
unzip_aars() { # <dir of .aar files> <dir of unpacked folders>
  mkdir -p "$2"
  local aar name
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    if [ ! -f "$2/$name/.unpacked" ] || [ "$aar" -nt "$2/$name/.unpacked" ]; then
      rm -rf "${2:?}/$name"; mkdir -p "$2/$name"
      if command -v unzip >/dev/null; then unzip -q -o "$aar" -d "$2/$name"
      else (cd "$2/$name" && jar xf "$aar"); fi
      touch "$2/$name/.unpacked"
    fi
  done
}
unzip_aars "$BUILD/aar-files" "$AARS"
unzip_aars "$BUILD/test-aar-files" "$BUILD/test-aars"

# 2. aapt
manifest_package() { sed -n -E 's/.*[[:space:]]package="([^"]+)".*/\1/p' "$1" | head -n 1; }
# R lives in the package that the code imports, not under the application id.
R_PACKAGE=com.zenneto.garvobex

args=(package -f -m --auto-add-overlay --no-version-vectors
      -M "$MANIFEST" -I "$FRAMEWORK" -J "$GEN" -F "$OUT/resources.ap_"
      --output-text-symbols "$OUT" --custom-package "$R_PACKAGE")
[ -d "$APP_RES" ] && args+=(-S "$APP_RES")
[ -d "$APP_ASSETS" ] && args+=(-A "$APP_ASSETS")

extra=()
shopt -s nullglob
for dir in "$AARS"/*/; do
  dir=${dir%/}
  [ -f "$dir/AndroidManifest.xml" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt1 predates the <id name="x"/> shorthand that AGP writes into library values.xml.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$dir/res")
  fi
  # Every library whose R.txt is non-empty refers to its own R class at run time.
  if [ -s "$dir/R.txt" ]; then
    pkg=$(manifest_package "$dir/AndroidManifest.xml")
    [ -n "$pkg" ] && [ "$pkg" != "$R_PACKAGE" ] && extra+=("$pkg")
  fi
done
if [ ${#extra[@]} -gt 0 ]; then
  args+=(--extra-packages "$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)")
fi

rm -rf "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT" "$CONFIG_DIR"
echo "$AAPT ${args[*]}" > "$OUT/aapt-command.txt"
"$AAPT" "${args[@]}"

cat > "$CONFIG_DIR/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$APP_ASSETS
android_resource_apk=$OUT/resources.ap_
android_custom_package=$R_PACKAGE
EOF
