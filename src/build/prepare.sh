#!/bin/sh
# Run by the build (pom.xml) in target/: unpacks the AARs that Maven copied there, links the
# resources with Debian's aapt into R and app.apk, and builds the scanner's stand-in library.
# Arguments: the project's folder, framework-res.apk, the JDK's home.
set -e
base=$1 framework=$2 jdk=$3
rm -rf aar
mkdir -p aar classes generated-sources/r
res= pkgs= sep=
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  # an AAR's classes join the app's, where the compiler and the tests find them
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  if [ -f "$d/R.txt" ]; then
    pkgs="$pkgs$sep$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    sep=:
  fi
done
# this aapt reads no <id name="X"/>
sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I "$framework" --extra-packages "$pkgs" -J generated-sources/r -F app.apk
unzip -qo test-aars/monitor.aar classes.jar -d test-aars
gcc -shared -fPIC -Wall -I"$jdk/include" -I"$jdk/include/linux" -o libidentifi-lib.so \
  "$base/stubs/identifi-lib.c" -lpthread -lm
