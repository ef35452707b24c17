#!/usr/bin/env bash
# Builds the native stand-ins: each folder NAME/ beside this script becomes OUT_DIR/libNAME.so from its
# *.c / *.cc files; an optional NAME/LIBS file holds extra compiler and link flags.
# Usage: build.sh JAVA_HOME OUT_DIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
jh=$1; out=$2; mkdir -p "$out"
for d in "$here"/*/; do
  [ -d "$d" ] || continue
  name=$(basename "$d")
  flags=$(cat "$d/LIBS" 2>/dev/null || true)
  src=$(ls "$d"*.c "$d"*.cc 2>/dev/null || true)
  [ -n "$src" ] || continue
  cc=gcc; ls "$d"*.cc > /dev/null 2>&1 && cc=g++
  $cc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" $src $flags
done
