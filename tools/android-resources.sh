#!/usr/bin/env bash
# Unpacks the AARs Maven copied, puts their classes on the classpath and runs Debian's aapt over
# the app's and the libraries' resources: R.java, the resource apk and Robolectric's test config.
set -euo pipefail
base=$1; target=$2
aars=$target/aars; mkdir -p "$aars" "$target/classes" "$target/aapt-ids/values" "$target/generated-sources/aapt"
for f in "$target"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  d=$aars/$(basename "$f" .aar); rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$f")
  if [ -f "$d/classes.jar" ]; then (cd "$target/classes" && jar xf "$d/classes.jar"); fi
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && (cd "$target/classes" && jar xf "$j"); done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
  fi
done
rm -rf "$target/aar-files" "$target/classes/META-INF/MANIFEST.MF"
# ids that library layouts name before defining them (aapt 1 rejects forward references)
{ echo '<resources>'
  grep -rhoE '@(\+)?id/[A-Za-z0-9_]+' "$aars"/*/res/layout* 2>/dev/null | sed -E 's#@\+?id/##' | sort -u \
    | sed -E 's#(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$target/aapt-ids/values/aar_ids.xml"
res_args=(-S "$base/src/main/res"); pkgs=()
for d in "$aars"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); pkgs+=("$p")
  elif [ -n "$p" ] && [ -f "$d/classes.jar" ] && unzip -l "$d/classes.jar" 2>/dev/null | grep -q "${p//.//}/R\\$"; then pkgs+=("$p"); fi
done
res_args+=(-S "$target/aapt-ids")
# aapt reads framework-res of API 29: attributes it does not know are stripped from its copy of the manifest
mkdir -p "$target/aapt-manifest"
sed -E 's/ android:(dataExtractionRules|foregroundServiceType|enableOnBackInvokedCallback)="[^"]*"//g' \
  "$base/src/main/AndroidManifest.xml" > "$target/aapt-manifest/AndroidManifest.xml"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$target/aapt-manifest/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
cfg=$target/generated-test-resources/aapt/com/android/tools; mkdir -p "$cfg"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
cat > "$cfg/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=$pkg
P
