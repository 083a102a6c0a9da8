#!/usr/bin/env bash
# Installs what the build needs from Debian when it is missing: aapt and framework-res.apk.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
