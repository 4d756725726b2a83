#!/usr/bin/env bash
# Unpacks the AARs that the build fetched, puts their classes on the class path and links
# their resources with the app's (aapt2, against Debian's framework-res), writing R and the
# resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/res $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
libs=() packages=()
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  into=$t/classes
  case "$aar" in $t/test-aars/*) into=$t/test-classes ;; esac
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$into" -x 'META-INF/*'
  fi
  [ "$into" = $t/classes ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $t/res/$name.zip ] || aapt2 compile --dir "$dir/res" -o $t/res/$name.zip
    libs+=(-R $t/res/$name.zip)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -f $t/res/app.zip
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -I $framework --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libs[@]}" -R $t/res/app.zip -A src/main/assets \
  --java $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.ralrovo.acr
PROPS
