#!/usr/bin/env bash
# The second way to build: compiles the whole of src/main/java, the left-out files included, in
# target-whole/ (beside the default build's target/), and lists the errors left, file by file.
#   bash scripts/whole-tree.sh [report-file]     (default: target-whole/errors.txt)
# kotlinc runs first over Kotlin and Java together and reports the Kotlin files' errors; javac
# then reports the Java files' own (it sees the Kotlin classes that kotlinc could write, and those
# of the default build).
set -uo pipefail
export MAVEN_OPTS=${MAVEN_OPTS:--Xmx4g}
cd "$(dirname "$0")/.."
B=${WHOLE_DIR:-$PWD/target-whole}
REPORT=${1:-$B/errors.txt}
mkdir -p "$B"
: > "$B/none.txt"
[ -n "${SKIP_MVN:-}" ] || mvn -B -fae -Dbuild.dir="$B" -Dexcludes.file="$B/none.txt" compile > "$B/mvn.log" 2>&1
# Kotlin: "[ERROR] /.../src-main/a/b/C.kt:[12,5] message"
grep -E '^\[ERROR\] /.*\.kt:\[' "$B/mvn.log" | sed -E 's#^\[ERROR\] ##' | sed -E "s#$B/src-main/##" > "$B/kotlin-errors.txt"
# Java: javac over every Java file, with what kotlinc wrote and the default build's classes
find "$B/src-main" "$PWD/stubs" "$B/generated-sources" -name '*.java' > "$B/java-files.txt"
CP="$B/classes:$PWD/target/classes:$(cat "$B/classpath.txt")"
mkdir -p "$B/javac-out"
[ -n "${SKIP_MVN:-}" ] || javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 100000 --release 8 -d "$B/javac-out" \
  -cp "$CP" @"$B/java-files.txt" > "$B/javac.log" 2>&1 || true
grep -E '^/.*\.java:[0-9]+: error:' "$B/javac.log" | sed -E "s#$B/src-main/##" > "$B/java-errors.txt"
{
  echo "# whole-tree build: errors file by file ($(date -u +%F\ %T) UTC)"
  echo "# kotlin: $(wc -l < "$B/kotlin-errors.txt") errors, java: $(wc -l < "$B/java-errors.txt") errors"
  cat "$B/kotlin-errors.txt" "$B/java-errors.txt" | sed -E 's#^([^:]+\.(kt|java)):.*#\1#' | sort | uniq -c | sort -k2
  echo
  echo "# the errors"
  cat "$B/kotlin-errors.txt" "$B/java-errors.txt"
} > "$REPORT"
head -2 "$REPORT" | tail -1
echo "report: $REPORT"
