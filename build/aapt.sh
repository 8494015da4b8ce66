#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars: its classes go on the class path (androidx.test's
# on the test one), its res/ and package go to aapt, which writes R and target/resources.ap_.
# Also writes the test_config.properties that points Robolectric at the app's manifest and resources.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target res=() pkgs=()
mkdir -p src/main/assets $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename $aar .aar)
  rm -rf $d; mkdir -p $d; unzip -qo $aar -d $d
  out=$t/classes
  case $aar in */androidx.test.*) out=$t/test-classes;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out -x 'META-INF/*' 2>/dev/null
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    res+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.fenvivo.kompilasilaguregeska
PROPS
