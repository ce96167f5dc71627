#!/usr/bin/env bash
# Stand-in for the player's Windows install and the server's publishing step, laid out from the
# built jars (mvn package):
#   target/install/  UUO-Cord.exe, UUO-Cord-Client.exe (stubs/ starters), app/UUOCord-Bootstrap.jar,
#                    app/current.properties, app/versions/, config/giphy.properties
#   target/publish/  UUOCord-Launcher.jar, UUOCord-Client.jar, publish.properties (what
#                    stubs.GameServer --publish serves)
# Usage: stubs/install.sh [VERSION] [FORMAT]   (defaults 0.9.148, the version the code is built as, and 1)
set -euo pipefail
root=$(cd "$(dirname -- "${BASH_SOURCE[0]}")/.." && pwd)
version=${1:-0.9.148} format=${2:-1}
install=$root/target/install publish=$root/target/publish
rm -rf "$install" && mkdir -p "$install/app/versions" "$install/config" "$publish"
cp -p "$root/stubs/UUO-Cord.exe" "$root/stubs/UUO-Cord-Client.exe" "$install/"
cp "$root/003_launcher/target/UUOCord-Bootstrap.jar" "$install/app/"
cp "$root/001_launcher/target/UUOCord-Launcher.jar" "$install/app/versions/UUOCord-Launcher-0.9.148.jar"
cp "$root/002_client/target/UUOCord-Client.jar" "$install/app/versions/UUOCord-Client-0.9.148.jar"
printf 'launcher.jar=versions/UUOCord-Launcher-0.9.148.jar\nclient.jar=versions/UUOCord-Client-0.9.148.jar\n' > "$install/app/current.properties"
echo "api.key=${UUO_GIF_KEY:-local-dev-key}" > "$install/config/giphy.properties"
cp "$root/001_launcher/target/UUOCord-Launcher.jar" "$root/002_client/target/UUOCord-Client.jar" "$publish/"
printf 'launcher.version=%s\nclient.version=%s\nupdate.format=%s\n' "$version" "$version" "$format" > "$publish/publish.properties"
echo "Installed in $install; publishing $version (format $format) from $publish"
