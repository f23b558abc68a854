#!/bin/sh
# Run by exec-maven-plugin in generate-sources. Usage: tools/stage-sources.sh <dir> "<excluded paths>"
# Copies src/main/java and stubs/ into <dir>, the pom's sourceDirectory, less the paths (relative to
# src/main/java) that the pom's staging.excludes lists: files that compile only once a later issue lands.
set -eu
D=$1
rm -rf "$D"; mkdir -p "$D"
cp -R src/main/java/. stubs/. "$D"
for f in $2; do rm -rf "$D/$f"; done
