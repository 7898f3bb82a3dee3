#!/usr/bin/env bash
# Makes the R classes and the resource APK that Robolectric loads, from src/main/res and the
# res/ of every unpacked AAR. Usage: build/aapt.sh <framework-res.apk> <target dir>
set -euo pipefail
framework=$1
target=$2
# R packages that the code imports besides the manifest's own.
own_packages="cn.cydevex.res cn.cydevex.base"

args=(-S src/main/res)
packages=($own_packages)
for manifest in $(find "$target/aars/main" -name AndroidManifest.xml -not -path '*/res/*' | sort); do
  dir=$(dirname "$manifest")
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1))
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" "${args[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
