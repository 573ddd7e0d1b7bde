#!/usr/bin/env bash
# Links the app's resources, with those of the AARs that pom.xml lists (classifier "classes"), into
# target/resources.ap_ for Robolectric, and writes the R classes the sources lack: the app's
# io.trtc.tuikit.atomicx.elnetia.R and one for each AAR's package, whose classes read it at run time.
set -euo pipefail
cd "$(dirname "$0")/.."
repo="${MAVEN_LOCAL_REPO:-$HOME/.m2/repository}"
out=target/generated-sources/aapt
libs=target/aar-res
rm -rf "$out" "$libs"
mkdir -p "$out" "$libs"
res=()
pkgs=()
while read -r g a v; do
  dir="$libs/$a"
  unzip -q -o "$repo/${g//.//}/$a/$v/$a-$v.aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done < <(sed -nE 's#.*<groupId>([^<]*)</groupId><artifactId>([^<]*)</artifactId><version>([^<]*)</version><classifier>classes</classifier>.*#\1 \2 \3#p' pom.xml)
# aapt 1 reads no <id/> short form, nor attributes newer than the framework it links against (API 29).
find "$libs" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -m -J "$out" \
  --custom-package io.trtc.tuikit.atomicx.elnetia --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
