#!/usr/bin/env bash
# Android resource step for the Maven build (run by exec-maven-plugin in generate-sources).
#   $1 = project basedir, $2 = build dir (target). Expects the AARs in $2/aar (maven-dependency-plugin).
# Unpacks every AAR's classes.jar (+ libs/*.jar) into target/classes, compiles app + library res with
# Debian's aapt (aapt1) into target/resources.ap_ + R classes (compiled into target/classes), and writes
# Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=${2:-$B/target}
# aapt -I: Debian's framework resources (API 29); aapt1 cannot read the android-all jar.
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -e "$FW" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
W=$T/aapt; rm -rf "$W" "$T/generated-sources/r"
mkdir -p "$W/lib" "$W/ids/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
RES=(); PKGS=()
for aar in "$T"/aar/*.aar; do
  d=$W/lib/$(basename "$aar" .aar); mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 quirks: no <id/> tag, no format= on android: attrs in declare-styleable, no "30%" <dimen>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # aapt1 has no <macro> (material >= 1.7): inline each @macro/x, then drop the definitions
    if grep -rq '<macro ' "$d/res"; then
      grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$d/res" \
        | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s~@macro/\1\\b~\2~g#' > "$W/macros.sed"
      grep -rlZ '@macro/' "$d/res" | xargs -0 sed -i -E -f "$W/macros.sed"
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E '/<macro name=/d' {} +
    fi
    RES+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt1 rejects forward @id/ references (aapt2 allows them): declare every @+id up front.
{ echo '<resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_]+' "$B/src/main/res" "$W/lib" --include='*.xml' || true; } | sed 's#@+id/##' | sort -u \
    | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'; } > "$W/ids/values/ids.xml"
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
# --non-constant-id: compiled classes read R ids at run time, so a resource change never leaves stale ids behind.
# aapt1 (API 29) does not know the API 34 foreground-service type specialUse: its copy goes without it
sed 's/android:foregroundServiceType="specialUse"//' "$B/src/main/AndroidManifest.xml" > "$W/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$W/AndroidManifest.xml" \
  -S "$B/src/main/res" "${RES[@]}" -S "$W/ids" "${ASSETS[@]}" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
PROPS
rm -rf "$T/aar"   # re-copied by maven-dependency-plugin next build: no stale AARs after a version change
