#!/usr/bin/env bash
# Android resource step for a plain-Maven build. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin:copy-dependencies has copied the aars to target/aars and
# target/test-aars.
#   - explodes every aar; its classes.jar (+ libs/*.jar) is unzipped into target/classes
#     (test-scope aars, e.g. androidx.test:monitor from Robolectric, into target/test-classes)
#   - runs Debian's aapt (v1, Android 10) over src/main/res + every aar's res/ producing
#       target/generated-sources/aapt/**/R.java  app R + one R per aar package (--extra-packages)
#       target/android/resources.apk             binary resources + manifest + assets (Robolectric)
#   - aapt v1 does not read aapt2's <id name="x"/> shorthand in library values: it is rewritten
#     to <item type="id" name="x"/>
# Usage: android-resources.sh <basedir> <build-dir> <app-package>
set -euo pipefail

BASE=$1
TARGET=$2
PKG=$3

FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

MAIN_AARS=$TARGET/aars
TEST_AARS=$TARGET/test-aars
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/android
mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$GEN" "$OUT"
rm -rf "${GEN:?}"/* "$OUT/assets" "$OUT/fw-shim"
mkdir -p "$OUT/assets"

# 1. explode the aars; classes onto the class path; fix aapt2-only syntax in res/
explode() { # <dir with .aar files> <class output dir>
  [ -d "$1" ] || return 0
  local aar dir jar
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
  return 0
}
explode "$MAIN_AARS" "$TARGET/classes"
explode "$TEST_AARS" "$TARGET/test-classes"

# 2. resource dirs (app first = highest priority), library packages that get an R class, assets
RES_ARGS=()
[ -d "$BASE/src/main/res" ] && RES_ARGS+=(-S "$BASE/src/main/res")
EXTRA_PKGS=()
for dir in "$MAIN_AARS"/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ "$p" != "$PKG" ]; then EXTRA_PKGS+=("$p"); fi
  fi
  if [ -d "$dir/assets" ]; then cp -R "$dir/assets/." "$OUT/assets/"; fi
done
if [ -d "$BASE/src/main/assets" ]; then cp -R "$BASE/src/main/assets/." "$OUT/assets/"; fi
EXTRA=$( (( ${#EXTRA_PKGS[@]} )) && printf '%s\n' "${EXTRA_PKGS[@]}" | sort -u | paste -sd: - || true)

INCLUDES=(-I "$FRAMEWORK_RES")

# 3. aapt: R.java files + binary resources apk (with assets) for Robolectric
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${INCLUDES[@]}" \
  "${RES_ARGS[@]}" \
  -A "$OUT/assets" \
  --custom-package "$PKG" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$GEN" \
  -F "$OUT/resources.apk"

echo "aapt: R for $PKG${EXTRA:+ + $EXTRA}; $(( ${#RES_ARGS[@]} / 2 )) res dirs -> $OUT/resources.apk"
