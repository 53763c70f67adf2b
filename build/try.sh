#!/usr/bin/env bash
# Runs Maven on a private copy of the work tree (/tmp/try-NAME, its target/ kept between runs),
# so that several people can build and test at once without sharing target/.
# Usage: build/try.sh NAME [maven args...], e.g. build/try.sh model -o -q test -Dtest=GradeCalculatorTest
set -uo pipefail
name=$1; shift
src=$(cd "$(dirname "$0")/.." && pwd)
dst=/tmp/try-$name
mkdir -p "$dst"
find "$dst" -mindepth 1 -maxdepth 1 ! -name target -exec rm -rf {} +
(cd "$src" && tar cf - --exclude=./target --exclude=./.git .) | (cd "$dst" && tar xf -)
cd "$dst" && mvn -B "$@"
