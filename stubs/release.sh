#!/usr/bin/env bash
# Stand-in data for the release server (stubs/ReleaseServer.java), made in folder $1: release/
# holds an update of this package, built from the project's own manifest and resources by
# Debian's aapt as version 0.3 (code 3), signed by jarsigner with the release key, and the
# release.json computed from that file. Beside it: the release key (release.p12), the server's
# certificate for viewer.example (server.p12), a trust store holding it (trust.p12) and a hosts
# file mapping viewer.example to this machine, for the JVM that runs the app.
set -euo pipefail
out=$1 name=0.3 code=3
rm -rf "$out/release" "$out"/*.p12 && mkdir -p "$out/release"
key() { keytool -genkeypair -keystore "$out/$1.p12" -storepass changeit -alias "$1" -keyalg RSA -dname "CN=$2" "${@:3}" 2>/dev/null; }
key release TT-Result
key server viewer.example -ext SAN=dns:viewer.example
keytool -exportcert -keystore "$out/server.p12" -storepass changeit -alias server \
  | keytool -importcert -noprompt -keystore "$out/trust.p12" -storepass changeit -alias server 2>/dev/null
echo "127.0.0.1 viewer.example" > "$out/hosts"
file=TT-Result-Viewer-$name-pilot.apk; apk=$out/release/$file
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk \
  --version-code $code --version-name $name --replace-version -F "$apk"
jarsigner -keystore "$out/release.p12" -storepass changeit "$apk" release >/dev/null
printf '{"package": "kr.rensavo.ttresult.viewer", "version_code": %s, "version_name": "%s", "apk_url": "%s", "sha256": "%s", "bytes": %s}\n' \
  $code $name "https://viewer.example/tt-result-app/assets/downloads/$file" "$(sha256sum "$apk" | cut -c1-64)" "$(stat -c %s "$apk")" \
  > "$out/release/release.json"
