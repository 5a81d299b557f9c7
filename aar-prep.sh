#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after the dependency plugin has
# copied the AARs to target/aar/{main,test}. Makes the AARs usable without Gradle/SDK:
#  - classes.jar (+ libs/*.jar) of each AAR -> target/classes or target/test-classes
#  - aapt (v1): R.java for the app and every library package + a resource apk
#  - javac the R classes into target/classes
#  - Robolectric's test_config.properties pointing at manifest + resource apk
#  - the tests' TLS key and trust store (huggingface.co, updates.example)
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
JAR="$JAVA_HOME/bin/jar"; JAVAC="$JAVA_HOME/bin/javac"
[ -x "$JAR" ] || JAR=jar; [ -x "$JAVAC" ] || JAVAC=javac

rm -rf $T/aar/x $T/gen-r
mkdir -p $T/aar/x $T/gen-r $T/classes $T/test-classes/com/android/tools

pkgs=(); resargs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    n=$(basename "$aar" .aar); d=$T/aar/x/$scope-$n
    mkdir -p "$d" && (cd "$d" && "$JAR" xf "$OLDPWD/$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd $out && "$JAR" xf "$OLDPWD/$j")
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 (Android 10) predates the <id name=".."/> shorthand: rewrite to <item type="id">
      # ...and its framework-res is API 29: drop resource dirs for API 30+ (values-v31 etc.)
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      resargs+=(-S "$d/res")
    fi
  done
done
rm -rf $T/classes/META-INF/MANIFEST.MF $T/test-classes/META-INF/MANIFEST.MF

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'com.melvaza' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${resargs[@]}" \
  -J $T/gen-r --custom-package com.melvaza --extra-packages "$extra" \
  -F $T/resources.ap_

"$JAVAC" -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen-r -name R.java)

cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.melvaza
EOP
[ -f $T/test-tls.p12 ] || "$(dirname "$JAR")/keytool" -genkeypair -keystore $T/test-tls.p12 -storepass changeit \
  -alias server -keyalg RSA -validity 3650 -dname CN=huggingface.co -ext SAN=dns:huggingface.co,dns:updates.example
echo "aar-prep: ${#pkgs[@]} AARs, R for: $extra"
