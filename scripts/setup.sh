#!/usr/bin/env bash
# Installs what the build needs on a fresh machine: Debian's aapt and framework-res.apk, and the
# classes jar of each AAR that pom.xml lists with classifier "classes" (Maven puts no AAR on a
# class path, so the jar inside it goes into the local repository under that classifier).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
repo="${MAVEN_LOCAL_REPO:-$HOME/.m2/repository}"
missing=()
while read -r g a v; do
  [ -f "$repo/${g//.//}/$a/$v/$a-$v-classes.jar" ] || missing+=("$g $a $v")
done < <(grep '<classifier>classes</classifier>' pom.xml |
  sed -E 's#.*<groupId>([^<]*)</groupId><artifactId>([^<]*)</artifactId><version>([^<]*)</version>.*#\1 \2 \3#')
[ ${#missing[@]} -eq 0 ] && exit 0
fetch=target/aar-fetch
mkdir -p "$fetch"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aar-fetch</artifactId><version>1</version><dependencies>'
  for m in "${missing[@]}"; do
    set -- $m
    echo "<dependency><groupId>$1</groupId><artifactId>$2</artifactId><version>$3</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$fetch/pom.xml"
mvn -q -B -f "$fetch/pom.xml" dependency:resolve
for m in "${missing[@]}"; do
  set -- $m
  dir="$repo/${1//.//}/$2/$3"
  unzip -p "$dir/$2-$3.aar" classes.jar > "$dir/$2-$3-classes.jar"
  echo "$2-$3-classes.jar>=" >> "$dir/_remote.repositories"
done
