#!/usr/bin/env bash
# Android's part of the build, run by Maven before compiling. Takes classes.jar out of each AAR
# into target/classes, links the app's resources with the AARs' by Debian's aapt2 into
# target/app.apk (Robolectric reads it, see src/test/resources) and compiles the AARs' R classes;
# the app's own R.java is given. Then makes the release server's data (stubs/release.sh).
set -euo pipefail
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar-res target/gen && mkdir -p target/aar-res target/classes target/gen
flats=() packages=()
for aar in target/aar/*.aar; do
  dir=target/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then aapt2 compile --dir "$dir/res" -o "$dir.zip" && flats+=(-R "$dir.zip"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o target/res.zip
# The AARs' R classes are written under their own packages, not the app's.
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml -o target/app.apk target/res.zip \
  "${flats[@]}" --auto-add-overlay --java target/gen --custom-package "${packages[0]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]:1}")"
javac -nowarn -d target/classes $(find target/gen -name '*.java')
bash stubs/release.sh target
