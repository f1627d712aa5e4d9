#!/bin/bash
# Builds the app's JNI libraries (src/main/cpp/<name>.cpp -> <target>/native/lib<name>.so) with
# g++ and Debian's OpenCV (libopencv-{core,imgproc,imgcodecs,photo}-dev; they ship no opencv4.pc).
set -e
target="$1"; base="$(cd "$(dirname "$0")/.." && pwd)"
[ -n "$JAVA_HOME" ] && [ -f "$JAVA_HOME/include/jni.h" ] || JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
mkdir -p "$target/native"
for src in "$base"/src/main/cpp/*.cpp; do
  lib="$target/native/lib$(basename "$src" .cpp).so"
  [ "$lib" -nt "$src" ] && continue
  g++ -std=c++17 -O2 -shared -fPIC -Wall -o "$lib" "$src" -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -I/usr/include/opencv4 -lopencv_photo -lopencv_imgcodecs -lopencv_imgproc -lopencv_core
done
