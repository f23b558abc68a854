#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR
# (direct, transitive, test) to $B/aar/*.aar. Usage: tools/android-res.sh <build dir> (cwd = project dir)
#  1. unzips each AAR; its classes.jar and libs/*.jar go into $B/classes, which is on the class path
#     of kotlinc, javac and surefire (Maven itself never puts an AAR on a class path);
#  2. rewrites the AARs' res/ where Debian's aapt (Android 10) rejects what aapt2 accepts;
#  3. runs aapt once over the app's res/ and every AAR's res/: R.java for the app package and for
#     every library package and for the album module io.github.tellerel (--extra-packages) into $B/generated-sources/r, and $B/resources.ap_,
#     the binary resource package that src/test/resources/com/android/tools/test_config.properties
#     points Robolectric at.
set -eu
B=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "android-res.sh: aapt or $FW missing: run tools/install-android-tools.sh" >&2; exit 1; }
A=$B/aar R=$B/generated-sources/r STAMP=$B/android-res.stamp
if [ -f $STAMP ] && [ -z "$(find pom.xml $0 src/main/AndroidManifest.xml src/main/res src/main/assets -newer $STAMP 2>/dev/null | head -1)" ]; then
  echo "android-res.sh: up to date"; exit 0
fi
rm -rf $R; mkdir -p $R $B/classes
S="" P=""
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -q -o $j -d $B/classes; fi
  done
  if [ -d $d/res ]; then S="$S -S $d/res"; fi
  if [ -s $d/R.txt ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
rm -rf $B/classes/META-INF/MANIFEST.MF $B/classes/META-INF/versions $B/classes/module-info.class
# Debian's aapt (Android 10, API 29 framework) rejects some of what aapt2 put in newer AARs; these
# rewrites keep every resource (so every R field the AARs' classes use exists):
find $A/*/res -name '*.xml' | xargs -r sed -i -E \
  -e 's#<id name=#<item type="id" name=#g' \
  -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' \
  -e 's#<attr name="android:([^"]*)" format="[^"]*"#<attr name="android:\1"#g' \
  -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' -e 's# android:lStar="[^"]*"##g' \
  -e 's#@android:color/system_[a-z0-9_]+#\#FF808080#g' \
  -e 's#"@id/#"@+id/#g'
#   <id> tag -> <item type="id">; format= on android: attrs (aapt: "already defined"); N% dimens;
#   android:lStar (API 31) -> local attr android_lStar, so R.styleable.ColorStateListItem_android_lStar
#   still exists; API 31+ system colours -> grey; "@id/x" forward references -> "@+id/x";
#   aapt2 <macro>s are inlined:
cat $A/*/res/values/*.xml | sed -n -E 's#.*<macro name="([^"]+)">([^<]*)</macro>.*#s|@macro/\1([<"])|\2\\1|g#p' > $B/aar-macros.sed
if [ -s $B/aar-macros.sed ]; then grep -rl '@macro/' $A/*/res | xargs -r sed -i -E -f $B/aar-macros.sed -e '/<macro /d'; fi
M=src/main; AS=""; if [ -d $M/assets ]; then AS="-A $M/assets"; fi
aapt package -f -m --auto-add-overlay -M $M/AndroidManifest.xml -S $M/res $S $AS -I $FW \
  -J $R --extra-packages io.github.tellerel$P -F $B/resources.ap_
# aapt's R.java files are ~80% javadoc: dropping it makes javac markedly faster
find $R -name R.java | xargs perl -0777 -pi -e 's{/\*.*?\*/}{}gs; s/\n\s*\n/\n/g'
touch $STAMP
