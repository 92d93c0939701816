#!/bin/sh
# Unzips each AAR that maven-dependency-plugin copied to target/aar, puts its classes in
# target/classes, and runs aapt on app + AAR resources: R.java for all packages, target/app.ap_.
set -e; cd target
[ -f app.ap_ ] && [ -z "$(find ../pom.xml ../res.sh ../src/main/AndroidManifest.xml ../src/main/res -newer app.ap_)" ] && exit 0
S= P=
for a in aar/*.aar; do
  d=${a%.aar}; mkdir -p $d classes; (cd $d && jar xf ../$(basename $a))
  [ -f $d/classes.jar ] && (cd classes && jar xf ../$d/classes.jar)
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
mkdir -p r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J r -F app.ap_
printf 'android_resource_apk=%s/app.ap_\n' "$PWD" \
  > test-classes/com/android/tools/test_config.properties
