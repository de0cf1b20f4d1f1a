#!/bin/bash
# Stand-in for ShakaApktool.jar, the outside program MoeApkTool runs from info/. Writes a launcher
# jar (info/ShakaApktool.jar, or the path given) whose manifest runs Debian's apktool package.
set -euo pipefail
out=${1:-info/ShakaApktool.jar}
manifest=$(mktemp)
echo "Main-Class: brut.apktool.Main" >"$manifest"
# Class-Path lines stop at 72 bytes: one jar a line, each going on with a leading space.
dpkg -L apktool | grep '\.jar$' | sed '1s/^/Class-Path: /; 2,$s/^/  /' >>"$manifest"
mkdir -p "$(dirname "$out")"
jar cfm "$out" "$manifest"
rm "$manifest"
