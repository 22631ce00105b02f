#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources), from pom.xml.
#  1. unzips every AAR that maven-dependency-plugin copied to $AAR_FILES (main) and $AAR_TEST_FILES (test-only)
#  2. puts each main AAR's classes.jar (+ libs/*.jar) into $CLASSES (target/classes: javac and surefire both see it),
#     each test-only AAR's classes into $TEST_CLASSES
#  3. runs Debian's aapt (v1) over the app's res + every AAR's res: R.java for the app package and for every
#     library package (--extra-packages), and a resources APK (binary manifest + resources.arsc + res/) for Robolectric
set -euo pipefail
: "${AAPT:=aapt}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
AAR_FILES=$1 AAR_TEST_FILES=$2 AAR_DIR=$3 CLASSES=$4 TEST_CLASSES=$5 MANIFEST=$6 APP_RES=$7 GEN=$8 APK=$9
MIN_SDK=${10} TARGET_SDK=${11}

[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$AAR_DIR" "$GEN"; mkdir -p "$AAR_DIR" "$GEN" "$CLASSES" "$TEST_CLASSES" "$(dirname "$APK")"

unzip_classes() { # aar-dir dest
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    # exit 11 = nothing matched (support-v4's classes.jar is an empty umbrella: only META-INF)
    local rc=0 out
    out=$(unzip -qq -o "$j" -d "$2" -x 'META-INF/*' 2>&1) || rc=$?
    [ $rc -eq 0 ] || [ $rc -eq 11 ] || { echo "$out" >&2; exit $rc; }
  done
  return 0
}

res_args=(-S "$APP_RES")
pkgs=()
for aar in "$AAR_FILES"/*.aar; do
  d="$AAR_DIR/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  unzip_classes "$d" "$CLASSES"
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res_args+=(-S "$d/res")
  # a library whose R.txt is non-empty has code that reads <its package>.R -> generate that R class too
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$AAR_TEST_FILES"/*.aar; do
  [ -f "$aar" ] || continue
  d="$AAR_DIR/test-$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  unzip_classes "$d" "$TEST_CLASSES"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
cmd=("$AAPT" package -f -m --auto-add-overlay
     -M "$MANIFEST" "${res_args[@]}" -I "$FRAMEWORK_RES"
     --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK"
     --extra-packages "$extra"
     -J "$GEN" -F "$APK")
printf '%q ' "${cmd[@]}" > "$(dirname "$APK")/aapt-command.txt"; echo >> "$(dirname "$APK")/aapt-command.txt"
"${cmd[@]}"
# the app keeps its own Manifest class (src/main/java): aapt's copy would clash with it
find "$GEN" -name Manifest.java -delete
