#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
# every AAR to target/aar-files/<scope>/. Needs Debian's aapt, android-framework-res and unzip.
#  1. unzips each AAR to target/aar/<groupId.artifactId-version>/
#  2. unzips its classes.jar (and libs/*.jar) into target/classes, or target/test-classes for
#     test-scoped AARs (androidx.test:monitor from Robolectric): the class path Maven won't give them
#  3. aapt over the app's res and every non-test AAR's res: R.java for the app package, for each
#     library package and for EXTRA_R_PACKAGES into target/generated-sources/r (a source root, see
#     the pom), and target/resources.ap_, the compiled resources that Robolectric loads
#     (src/test/resources/com/android/tools/test_config.properties points at it).
set -euo pipefail
cd "$(dirname "$0")/.."

MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
EXTRA_R_PACKAGES="flipboard.res flipboard.core flipboard.resources"   # app code imports R from these too
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk     # API 29; aapt can't read android-all
T=target

command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FRAMEWORK_RES" ] || {
  echo "android-res.sh: needs Debian's packages: apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
}
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

res_args=(-S "$APP_RES")      # first -S wins on a clash: the app's own res overrides the libraries'
packages=$EXTRA_R_PACKAGES
for aar in "$T"/aar-files/*/*.aar; do
  [ -e "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")
  classes=$T/classes; [ "$scope" = test ] && classes=$T/test-classes
  dir=$T/aar/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir" "$classes"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes"
  done
  if [ "$scope" != test ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages="$packages $(package_of "$dir/AndroidManifest.xml")"
  fi
done
rm -f "$T"/classes/META-INF/MANIFEST.MF "$T"/test-classes/META-INF/MANIFEST.MF

extra=$(printf '%s\n' $packages | sort -u | grep -vx "$(package_of "$MANIFEST")" | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
echo "android-res.sh: $(( ${#res_args[@]} / 2 )) res dirs; R for $(package_of "$MANIFEST"):$extra; $T/resources.ap_"
