#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project folder, after
# maven-dependency-plugin has copied the AARs to target/aar/main and target/aar/test.
#  1. unpack each AAR once; its classes.jar goes into target/classes (main) or target/test-classes (test)
#  2. make the AARs' resources digestible for aapt1, which links against API 29: drop android:lStar
#     (API 31) and rewrite aapt2's <id name="x"/> as <item type="id" name="x"/>
#  3. aapt: app + AAR resources -> target/app.apk (read by Robolectric) and one R.java per library package
#     (androidx.core reads R.styleable.ColorStateListItem_android_lStar: it gets the index of its own lStar)
#  4. check the committed R.java against aapt's ids, then drop aapt's copy of the app's R
#  5. copy src/main/java to target/src, less the sources named in $1 (the pom's build.excludes), for kotlinc
set -e
T=target
rm -rf $T/src; mkdir -p $T/src; cp -r src/main/java/. $T/src/
for f in $1; do rm "$T/src/$f"; done
APP_R=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1 | tr . /)/R.java
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out
  for aar in $T/aar/$scope/*.aar; do
    d=${aar%.aar}
    [ -d "$d" ] && continue
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name=#<item type="id" name=#' {} +
  done
done
RES=""; PKGS=""
for d in $T/aar/*/*/; do
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
G=$T/generated-sources/aapt
rm -rf $G; mkdir -p $G
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk -m -J $G --extra-packages "${PKGS#:}"
find $G -name R.java -exec sed -i \
  's/\( *public static final int ColorStateListItem_\)lStar\( = [0-9]*;\)/&\n\1android_lStar\2/' {} +
for id in $(grep -o '[A-Za-z0-9_]*=0x[0-9a-f]*' src/main/java/$APP_R); do
  grep -q "int $id;" $G/$APP_R || { echo "src/main/java/$APP_R: $id is not aapt's id (see res/values/public.xml)"; exit 1; }
done
# the committed androidx/lifecycle/runtime/R.java keeps its own value (a view tag key, not an app resource)
LR=androidx/lifecycle/runtime/R.java
rm $G/$APP_R $G/$LR
