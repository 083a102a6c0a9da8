#!/usr/bin/env bash
# Installs what the build needs from Debian when it is missing: aapt, framework-res.apk, and gcc
# with OpenSSL's headers for the native library stand-in.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v gcc >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || [ ! -f /usr/include/openssl/evp.h ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res gcc libssl-dev
fi
