#!/usr/bin/env bash
# Unpacks the AARs: their classes go into target/classes, their resources are compiled with the
# app's into R.java files and an APK of resources that Robolectric loads.
set -e
cd "$(dirname "$0")"
# ObjectBox loads its native library from the working directory: unpack it once here, so that
# parallel test JVMs do not each extract it over the others.
unzip -qoj "${1:-$HOME/.m2/repository}/io/objectbox/objectbox-linux/2.9.1/objectbox-linux-2.9.1.jar" 'native/*' -d . 2>/dev/null || true
out=target/generated-sources/r
mkdir -p $out target/classes target/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in target/aars/*.aar; do
  d=target/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/MANIFEST.MF'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name=".."/> nor a format on a framework attribute.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
pkgs+=(com.velrito.push)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -J $out -M src/main/AndroidManifest.xml -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.velrito.turnover
P
