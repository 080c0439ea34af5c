#!/usr/bin/env bash
# Called by exec-maven-plugin at generate-sources:
#   $1 project basedir  $2 build dir (target)  $3 framework-res.apk  $4 R package
#   $5 jar tool         $6 classes dir (target/classes)
# Input: $2/aars.txt = every resolved AAR file, path-separated (maven-dependency-plugin build-classpath)
# 0. unpacks each AAR into $2/aar/<name>/
# 1. extracts each AAR's classes.jar (+ libs/*.jar) into $6, which is on the class path of kotlinc,
#    javac and surefire (Maven itself puts no AAR on any class path)
# 2. runs aapt over src/main/res + every AAR's res: R.java for $4 and for every AAR package into
#    $2/generated-sources/r, and the binary resource apk $2/resources.ap_ for Robolectric
set -euo pipefail
BASE=$1; OUT=$2; FW=$3; RPKG=$4; JAR=${5:-jar}; CLS=${6:-$2/classes}
AARS=$OUT/aar
# unzip is much faster than one JVM start per `jar xf` (apt-get install unzip); jar is the fallback
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }; else x() { (cd "$2" && "$JAR" xf "$1"); }; fi
GEN=$OUT/generated-sources/r
APK=$OUT/resources.ap_

# ---- 0. unpack AARs -----------------------------------------------------------
mkdir -p "$AARS" "$CLS"
IFS=: read -r -a AAR_FILES < <(tr -d '\n' < "$OUT/aars.txt"; echo)
DIRS=()
for f in "${AAR_FILES[@]}"; do
  [ -n "$f" ] || continue
  d="$AARS/$(basename "$f" .aar)"
  DIRS+=("$d")
  [ -f "$d/.unpacked" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  x "$f" "$d"
  # aapt 1 does not know the aapt2-only <id name="x"/> tag in values (lifecycle 2.3+, savedstate 1.1+)
  if [ -d "$d/res" ]; then
    { grep -rlZ --include='*.xml' '<id ' "$d/res" || true; } | xargs -0r sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    # aapt 1 reads <attr format=".." name="android:x"/> in a styleable as redefining android:x (constraintlayout 2)
    { grep -rlZ --include='*.xml' 'name="android:' "$d/res" || true; } | xargs -0r sed -i 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
    # aapt 1 wants @+id for ids first used before they are declared (aapt2 does not): material 1.4+
    find "$d/res" -path '*/layout*/*.xml' -print0 | xargs -0r sed -i 's#"@id/#"@+id/#g'
  fi
  # ---- 1. its classes -> target/classes (again after mvn clean: the marker lives in target/)
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && x "$j" "$CLS"
  done
  touch "$d/.unpacked"
done
rm -f "$CLS/META-INF/MANIFEST.MF"
echo "aar: ${#DIRS[@]} AARs unpacked in $AARS, their classes in $CLS"

# ---- 2. aapt ------------------------------------------------------------------
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "${DIRS[@]}"; do
  m="$d/AndroidManifest.xml"
  if [ -f "$m" ]; then
    p=$(tr '\n' ' ' < "$m" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && [ "$p" != "$RPKG" ] && PKGS+=("$p")
  fi
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  --custom-package "$RPKG" \
  --extra-packages "$EXTRA" \
  -I "$FW" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J "$GEN" \
  -F "$APK"
echo "aapt: $(( ${#RES_ARGS[@]} / 2 )) res dirs; R for $RPKG + $(echo "$EXTRA" | tr ':' '\n' | grep -c .) AAR packages; $APK"
