#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), rewrites their resources for Debian's aapt (v1) and compiles them with
# src/main/res in one aapt run, which writes R for the app and every library package.
set -euo pipefail
base=$1
t=$base/target
mkdir -p "$t/aar" "$t/aar-res" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
packages="com.norlezo:net.wellenix.android.pdf417scanner"
res=$t/aar-res
rm -rf "$res"
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'; done
  fi
  case "$name" in monitor-*) continue;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 fails past some number of -S folders: all libraries go into one folder, their
    # values files named after the library so that none overwrites another's
    for sub in "$dir"/res/*; do
      s=$(basename "$sub")
      v=$(echo "$s" | grep -oE -- '-v[0-9]+' | tr -d -- '-v' || true)
      if [ -n "$v" ] && [ "$v" -ge 30 ]; then continue; fi
      mkdir -p "$res/$s"
      for f in "$sub"/*; do
        case $s in values*) cp "$f" "$res/$s/${name}_$(basename "$f")";; *) cp "$f" "$res/$s/";; esac
      done
    done
    pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$pkg"
  fi
done
find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$res" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$packages" -F "$t/resources.ap_"
# AIDL interfaces (src/main/aidl/<package>/*.aidl) -> Java, with the project's parcelables
# declared in src/main/aidl/parcelables.aidl
mkdir -p "$t/generated-sources/aidl"
find "$base/src/main/aidl" -mindepth 2 -name '*.aidl' -exec \
  aidl --lang=java -p "$base/src/main/aidl/parcelables.aidl" -o "$t/generated-sources/aidl" {} \;
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.melbevio.xpressentry
PROPS
# The UART demo (com.example.uartdemo) is a separate program with its own manifest and resources;
# its R.java is committed, so the R written here only serves to check that the ids still match it.
mkdir -p "$t/uartdemo-r" "$t/test-classes/com/example/uartdemo"
aapt package -f -m -M "$base/src/uartdemo/AndroidManifest.xml" -S "$base/src/uartdemo/res" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/uartdemo-r" -F "$t/uartdemo.ap_"
diff <(grep 0x "$t/uartdemo-r/com/example/uartdemo/R.java") <(grep 0x "$base/src/main/java/com/example/uartdemo/R.java")
cat > "$t/test-classes/com/example/uartdemo/test_config.properties" <<PROPS
android_resource_apk=$t/uartdemo.ap_
android_merged_manifest=$base/src/uartdemo/AndroidManifest.xml
android_custom_package=com.example.uartdemo
PROPS
