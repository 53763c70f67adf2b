#!/usr/bin/env bash
# Compiles the given source files (and what they reference, found through the source path) into
# a private temporary folder, to see their errors without touching target/. Needs one full
# `mvn -q generate-sources` (or compile) first, for the R classes and the unpacked libraries.
set -uo pipefail
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile >/dev/null
out=$(mktemp -d)
javac -nowarn -encoding UTF-8 -proc:none -Xmaxerrs 2000 -d "$out" \
  -cp "target/aar-classes-only:target/classes:$(cat target/cp.txt)" \
  -sourcepath src/main/java:stubs:target/generated-sources/r "$@" 2>&1
rc=$?
rm -rf "$out"
exit $rc
