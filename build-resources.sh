#!/usr/bin/env bash
# Called by Maven (generate-sources): unzips the AARs that maven-dependency-plugin copied into target/aar,
# puts their classes on the class paths (main: target/classes, test: target/test-aar-classes) and
# compiles the app's resources with the AARs' through Debian's aapt into R and target/resources.ap_.
set -euo pipefail
framework_res=$1
t=target
rm -rf $t/aar/unpacked $t/generated-sources/r
mkdir -p $t/classes $t/test-aar-classes $t/generated-sources/r src/main/assets
res=()
pkgs=''
for kind in main test; do
  for a in $(find $t/aar/$kind -name '*.aar' | sort); do
    d=$t/aar/unpacked/$kind/$(echo "${a#$t/aar/$kind/}" | tr / _)
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    out=$t/classes
    [ $kind = test ] && out=$t/test-aar-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*'; fi
    done
    if [ $kind = main ]; then
      if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      pkgs="$pkgs${pkgs:+:}$p"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$framework_res" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs"
