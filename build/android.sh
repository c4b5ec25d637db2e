#!/usr/bin/env bash
# Does here what Android's Gradle plugin does for the app: Capacitor's source from npm, the AARs'
# classes on the class path, and one resource apk (with the R classes) made by Debian's aapt, which
# Robolectric reads. Called by Maven at generate-sources: bash build/android.sh CAPACITOR_VERSION M2_REPO
set -euo pipefail
version=$1; repo=$2
t=target; fw=/usr/share/android-framework-res/framework-res.apk
cap=$t/capacitor/package/capacitor/src/main

if [ ! -d "$cap" ]; then
  mkdir -p $t/capacitor
  (cd $t/capacitor && npm pack -q "@capacitor/android@$version" >/dev/null && tar xzf "capacitor-android-$version.tgz")
fi

# AARs: classes (and libs) into target/classes; their res, with aapt2's <id name=".."/> written in
# aapt v1's form; the packages whose R their bytecode reads.
res=(); pkgs=(com.getcapacitor.android)
mkdir -p $t/classes $t/aar
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d $t/classes; fi; done
    if [ -d "$d/res" ]; then
      grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
    fi
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Debian's framework-res is API 29: the newer framework attrs that the libraries use are declared in
# a small "android" apk, each with its real id from android-all.
extra=$t/android-extra
if [ ! -f $extra.apk ]; then
  mkdir -p $extra/res/values
  aapt dump resources $fw | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > $extra/known
  jar=$repo/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
  javap -cp "$jar" -constants 'android.R$attr' | sed -n 's/.*static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' \
    | sort -k1,1 | join -v1 - $extra/known | {
      echo '<resources>'
      while read -r name id; do
        printf '<attr name="%s" format="reference|string|color|dimension|boolean|integer|float|fraction"/>\n' "$name"
        printf '<public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$id"
      done
      echo '</resources>'
    } > $extra/res/values/attrs.xml
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $extra/AndroidManifest.xml
  aapt package -f -x -M $extra/AndroidManifest.xml -S $extra/res -F $extra.apk
fi

rm -rf $t/assets $t/generated-sources/r
mkdir -p $t/assets $t/generated-sources/r
cp -r src/main/assets/. $t/assets/
cp $cap/assets/native-bridge.js $t/assets/
# (aapt's warnings about the newer framework ids, one per use, are left out.)
{ aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $t/assets -I $fw -I $extra.apk --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J $t/generated-sources/r -F $t/resources.ap_ 2>&1 1>&3 | { grep -v 'ResourceType W' >&2 || true; }; } 3>&1
# The app's R is the hand-kept src/main/java/io/chay/app/R.java.
rm $t/generated-sources/r/io/chay/app/R.java

mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.chay.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
