#!/usr/bin/env bash
# One-time machine setup: Debian's aapt and the framework resources it links against.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
