#!/usr/bin/env bash
# Unpacks the support library's AARs (their classes go to target/classes, their res/ to aapt),
# makes R for every package the code uses with Debian's aapt, and tells Robolectric where the
# resources are. Called by the pom in generate-sources: make-r.sh <aars dir> <target dir>.
set -euo pipefail
aars=$(cd "$1" && pwd)
mkdir -p "$2"; target=$(cd "$2" && pwd)
root=$(pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=com.dalnevia.office.officeCommon:com.dalnevia.libfilemng:com.dalnevia.office.excel:com.fenlerel.office.common:com.fenlerel.pdf:com.office_center.mymenutoolbar:com.fenlerel.connect.client:com.dalnevia.office.powerpoint:com.fenlerel.networking:com.dalnevia.office.wordcommon:com.dalnevia.office.powerPointLib:com.dalnevia.office.pdf:com.dalnevia.office.accountMethods
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar")
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar")
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
# assets (src/main/assets) go into the same package, where Robolectric's AssetManager finds them
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# com.intuit.sdp.R is a first-commit file with fixed ids
rm -rf "$target/generated-sources/r/com/intuit"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.dalnevia.office
PROPS
