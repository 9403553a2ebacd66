#!/usr/bin/env bash
# Makes R and the resource apk that Robolectric loads from src/main/res and the AARs' res with
# Debian's aapt, and puts the AARs' classes where javac and the tests see them.
set -e
cd target
res=(-S ../src/main/res) packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # aapt v1 does not read the <id name="..."/> shorthand.
  grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
mkdir -p r classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M ../src/main/AndroidManifest.xml \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk
echo "android_resource_apk=$PWD/app.apk" > classes/com/android/tools/test_config.properties
