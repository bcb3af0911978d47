#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): picks the app sources (all of src/main/java and stubs/
# less the held-out list in README.md), unpacks the AARs onto the class paths, compiles the resources with
# Debian's aapt and writes the R classes. Settings come from pom.xml as environment variables.
set -euo pipefail
: "${PROJECT_DIR:?}" "${BUILD_DIR:?}" "${FRAMEWORK_RES:?}"
if ! command -v "${AAPT:-aapt}" >/dev/null; then
  echo "aapt is missing: apt-get install aapt" >&2; exit 1
fi
if [ ! -f "$FRAMEWORK_RES" ]; then
  echo "$FRAMEWORK_RES is missing: apt-get install android-framework-res" >&2; exit 1
fi
exec python3 "$PROJECT_DIR/tools/android_res.py"
