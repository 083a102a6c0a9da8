#!/usr/bin/env bash
# Build step (called by the pom in generate-sources): builds the native library stand-in
# stubs/native/scsk_android.c into target/native/libscsk_android.so, which every run and test
# finds on java.library.path.
set -euo pipefail
base=$1 target=$2
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$target/native"
gcc -O2 -shared -fPIC -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  "$base/stubs/native/scsk_android.c" -lcrypto -o "$target/native/libscsk_android.so"
