#!/bin/bash
# Puts the AARs' classes on the class path and links R with Debian's aapt (run by Maven in
# generate-sources). Usage: aars.sh <aar dir> <test aar dir> <R source dir> <framework-res.apk>
set -e
aars=$1; test_aars=$2; r_dir=$3; framework=$4
out=target/aar-exploded
rm -rf $out $r_dir
mkdir -p $out $r_dir target/classes target/test-classes/com/android/tools
res=(); pkgs=()
for aar in $aars/*/*.aar; do
  d=$out/$(basename $aar .aar)
  mkdir -p $d
  unzip -qo $aar -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d target/classes -x 'META-INF/*' || [ $? -eq 11 ]; fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  if [ -d $d/res ]; then
    # Debian's aapt doesn't know aapt2's <id name="x"/> shorthand.
    find $d/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S $d/res)
  fi
done
# Test-only AARs (androidx.test:monitor and the like, which Robolectric brings).
for aar in $test_aars/*.aar; do
  if ls $aars/*/$(basename $aar) >/dev/null 2>&1; then continue; fi
  t=$(mktemp -d)
  unzip -qo $aar -d $t
  if [ -f $t/classes.jar ]; then unzip -qo $t/classes.jar -d target/test-classes -x 'META-INF/*' || [ $? -eq 11 ]; fi
  rm -rf $t
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages $extra \
  -J $r_dir -F target/resources.ap_
# Robolectric's binary resource mode reads this.
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.evberio\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/target/resources.ap_ > target/test-classes/com/android/tools/test_config.properties
