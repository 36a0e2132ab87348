#!/usr/bin/env bash
# The Android steps that Maven lacks.
#   bash build/android.sh prepare      before mvn: every AAR in the dependency graph gets its
#                                      classes.jar as the artifact's .jar in the local repository,
#                                      and its res/ unpacked into .android-libs/<package>/ for aapt.
#   bash build/android.sh aapt OUT     (run by Maven in generate-sources) links src/main/res with the
#                                      libraries' res/ into OUT/resources.ap_ and R.java in OUT/gen.
set -euo pipefail
cd "$(dirname "$0")/.."
repo="${MAVEN_REPO:-$HOME/.m2/repository}"
libs=.android-libs

prepare() {
  local graph work aars=()
  graph=$(mktemp) work=$(mktemp -d)
  mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:collect \
    -DoutputFile="$graph" >/dev/null
  # Lines look like "   group:artifact:jar:version:scope".
  while read -r g a _ v _; do
    local dir="$repo/${g//.//}/$a/$v"
    grep -q '<packaging>aar</packaging>' "$dir/$a-$v.pom" 2>/dev/null && aars+=("$g:$a:$v")
  done < <(grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:[a-z-]+:[^: ]+:[a-z]+' "$graph" | tr ':' ' ')
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    for c in "${aars[@]}"; do IFS=: read -r g a v <<<"$c"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > "$work/pom.xml"
  (cd "$work" && mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve >/dev/null)
  rm -rf "$libs" && mkdir -p "$libs"
  for c in "${aars[@]}"; do IFS=: read -r g a v <<<"$c"
    local dir="$repo/${g//.//}/$a/$v" out="$work/$a-$v"
    unzip -qo "$dir/$a-$v.aar" classes.jar 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
    # Kotlin Multiplatform roots ship an AAR without classes: they get an empty jar.
    [ -f "$out/classes.jar" ] || (mkdir -p "$out/empty" && cd "$out/empty" && jar cfM ../classes.jar .)
    cp "$out/classes.jar" "$dir/$a-$v.jar"
    grep -qs "^$a-$v.jar>=" "$dir/_remote.repositories" || echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
    local pkg
    pkg=$(grep -oE 'package="[^"]+"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -d "$out/res" ] && [ -n "$pkg" ]; then
      mkdir -p "$libs/$pkg" && cp -r "$out/res" "$libs/$pkg/"
    fi
  done
  # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
  find "$libs" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  rm -rf "$work" "$graph"
  echo "prepared ${#aars[@]} Android libraries"
}

link() {
  local out="$1" args=() pkgs=()
  [ -d "$libs" ] || { echo "run 'bash build/android.sh prepare' first" >&2; exit 1; }
  for d in "$libs"/*/; do
    args+=(-S "$d/res"); pkgs+=("$(basename "$d")")
  done
  rm -rf "$out" && mkdir -p "$out/gen"
  aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/gen" -F "$out/resources.ap_"
}

case "${1:-}" in
  prepare) prepare ;;
  aapt) link "$2" ;;
  *) echo "usage: $0 prepare | aapt OUT" >&2; exit 2 ;;
esac
