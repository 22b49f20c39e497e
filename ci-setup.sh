#!/bin/sh
# Installs the Debian tools the Maven build shells out to (as root):
#   aapt                  -> /usr/bin/aapt (v10): generates R.java and packages resources.ap_
#   android-framework-res -> /usr/share/android-framework-res/framework-res.apk (API 29) for aapt -I
#   unzip                 -> unpacks each AAR
set -eu
if command -v aapt >/dev/null 2>&1 && command -v unzip >/dev/null 2>&1 && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q --no-install-recommends aapt android-framework-res unzip
