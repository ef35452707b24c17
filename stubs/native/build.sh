#!/usr/bin/env bash
# Builds the native stand-ins (each lib<name>.so from the <name>/ folder beside this script).
# Usage: build.sh JAVA_HOME OUT_DIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
jh=$1; out=$2; mkdir -p "$out"
for d in "$here"/*/; do
  [ -d "$d" ] || continue
  name=$(basename "$d")
  libs=$(cat "$d/LIBS" 2>/dev/null || true)
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" "$d"/*.c $libs
done
