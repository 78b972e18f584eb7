#!/usr/bin/env bash
# Android resources and AAR classes for a Maven build, with Debian's aapt 1 (API 29).
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every
# AAR of the build (compile and test scope) to target/aar-files/. Args: basedir, build dir,
# colon-separated own packages that need a full R class besides the manifest package.
#  0. jetifies the AARs that use the old support library;
#  1. unzips each AAR to target/aar/<name>/ and its classes.jar and libs/*.jar into target/classes,
#     which is on every class path Maven builds (kapt, kotlinc, javac, surefire);
#  2. rewrites the aapt2-only resource syntax that aapt 1 rejects (sanitize_res), in copies;
#  3. aapt 1 over src/main/res + every AAR's res/: full R classes for the manifest package and
#     the own packages, target/android/R.txt (final ids), target/android/resources.ap_ (what
#     Robolectric loads, assets included);
#  4. one R class per AAR package with just the symbols of that AAR's R.txt and the final ids.
set -euo pipefail
BASEDIR=${1:?basedir}
BUILD=${2:?build dir}
OWN_EXTRA_PACKAGES=${3:-}      # colon separated, e.g. com.branedor.common
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# unzip is much faster than 'jar xf' (a JVM start per archive); jar is the fallback
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }; else x() { (cd "$2" && jar xf "$1"); }; fi

AARS="$BUILD/aar"; CLASSES="$BUILD/classes"; GEN="$BUILD/generated-sources/r"; OUT="$BUILD/android"
rm -rf "$AARS" "$GEN" "$OUT"
mkdir -p "$AARS" "$CLASSES" "$GEN" "$OUT"

# sanitize_res DIR: make a res dir (edited in place: only ever pass a copy) acceptable to aapt 1.
sanitize_res() {
  local res=$1
  # a) values: <id name="x"/> shorthand (lifecycle 2.3, savedstate 1.1)  -> <item type="id" .../>;
  #    a format on a framework attr inside a declare-styleable, e.g. <attr format="float"
  #    name="android:alpha"/> (constraintlayout 2.x): 'Attribute "android:alpha" has already been defined'
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]+)">[^<]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  # b) file resources: aapt 1 wants an id declared (@+id) before any @id/ use; aapt2 does not
  #    (material 1.4 layouts, navigation graphs' startDestination/destination). @+id/ is harmless.
  find "$res" -mindepth 2 -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#"@id/#"@+id/#g' -e 's#>@id/#>@+id/#g'
  # c) aapt 1 has no 'navigation' type: navigation[-q]/X.xml -> xml[-q]/X.xml plus an alias
  #    <item type="navigation" name="X">@xml/X</item>: R.navigation.X and @navigation/X keep working.
  if compgen -G "$res/navigation*" >/dev/null; then
    local alias="$res/values/zz_navigation_aliases.xml" d n
    mkdir -p "$res/values"
    echo '<?xml version="1.0" encoding="utf-8"?><resources>' > "$alias"
    for d in "$res"/navigation*/; do
      d=${d%/}; local q=${d##*/navigation}
      mkdir -p "$res/xml$q"
      for f in "$d"/*.xml; do
        n=$(basename "$f" .xml)
        [ -e "$res/xml$q/$n.xml" ] && { echo "conflict: xml$q/$n.xml and navigation$q/$n.xml" >&2; exit 1; }
        mv "$f" "$res/xml$q/"
        grep -q "name=\"$n\"" "$alias" || echo "<item type=\"navigation\" name=\"$n\">@xml/$n</item>" >> "$alias"
      done
      rmdir "$d"
    done
    echo '</resources>' >> "$alias"
  fi
}

# the app's own res: a sanitized copy (the app's res dir comes first: it wins over the libraries)
cp -r "$BASEDIR/src/main/res" "$OUT/res-app"
sanitize_res "$OUT/res-app"
res_args=(-S "$OUT/res-app")

# AARs built on the old support library (sectioned-recyclerview) are jetified to androidx first
for f in "$BUILD"/aar-files/sectioned-recyclerview-*.aar; do
  [ -f "$f" ] || continue
  java -cp "$BUILD/jetifier/*" "$BASEDIR/tools/Jetify.java" "$f" "${f%.aar}.jetified.aar" && mv "${f%.aar}.jetified.aar" "$f"
done

declare -A pkg_rtxt=()   # AAR package -> its R.txt files
for f in "$BUILD"/aar-files/*.aar; do
  [ -f "$f" ] || continue
  d="$AARS/$(basename "$f" .aar)"
  mkdir -p "$d" && x "$f" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && x "$j" "$CLASSES"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    sanitize_res "$d/res"
    res_args+=(-S "$d/res")
  fi
  # an AAR whose R.txt is not empty has classes that read <its package>.R
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkg_rtxt[$p]="${pkg_rtxt[$p]:-} $d/R.txt"
  fi
done
rm -f "$CLASSES/META-INF/MANIFEST.MF"

asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args=(-A "$BASEDIR/src/main/assets")
extra_args=()
[ -n "$OWN_EXTRA_PACKAGES" ] && extra_args=(--extra-packages "$OWN_EXTRA_PACKAGES")

# Full R classes (every resource) for the app package and our own extra packages; R.txt with
# the final ids of every resource for the libraries' R classes below.
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" "${extra_args[@]}" \
  -J "$GEN" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# Each library's R class holds only the symbols of its own R.txt, with the final ids of the app
# (what the Android Gradle plugin does). aapt --extra-packages would write every resource into
# every library R: ~2 MB of Java per library, ~80 MB here, and minutes of javac/kotlinc.
own=" ${OWN_EXTRA_PACKAGES//:/ } $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1) "
for p in "${!pkg_rtxt[@]}"; do
  [[ "$own" == *" $p "* ]] && continue
  mkdir -p "$GEN/${p//.//}"
  # shellcheck disable=SC2086
  cat ${pkg_rtxt[$p]} | awk -v pkg="$p" -v app="$OUT/R.txt" '
    BEGIN { while ((getline l < app) > 0) { split(l, f, " "); k = f[2] " " f[3]; full[k] = l } }
    { k = $2 " " $3
      if (!(k in full) || (k in seen)) next
      seen[k] = 1
      split(full[k], f, " "); v = full[k]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
      body[$2] = body[$2] "        public static final " f[1] " " f[3] "=" v ";\n" }
    END { print "/* Generated by tools/android-res.sh from the library R.txt and aapt final ids. */"
          print "package " pkg ";\n\npublic final class R {"
          for (c in body) printf "    public static final class %s {\n%s    }\n", c, body[c]
          print "}" }' > "$GEN/${p//.//}/R.java"
done
echo "aapt: $(find "$GEN" -name R.java | wc -l) R classes ($(du -sh "$GEN" | cut -f1)) from $((${#res_args[@]}/2)) res dirs -> $OUT/resources.ap_"
