#!/usr/bin/env bash
# Starts the mod in the host stand-in with every stand-in: builds, runs setup.sh, starts the
# local server in the background, puts the yt-dlp stand-in on PATH, points ALSA at the file
# "sound card", runs the host (under xvfb-run when there is no display), stops the server at exit.
# Extra arguments go to the host (e.g. --gameDir DIR, --width 1280 --height 720 --guiScale 2).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
bash stubs/setup.sh
export SYVAVEX_STANDIN_CP="$top/target/classes:$(cat target/classpath.txt)"
export ALSA_CONFIG_PATH="$top/stubs/run/asound.conf"
export PATH="$top/stubs/bin:$PATH"
jvm=(-Djdk.net.hosts.file="$top/stubs/run/hosts" -Djavax.net.ssl.trustStore="$top/stubs/run/truststore.p12"
     -Djavax.net.ssl.trustStorePassword=changeit -Djava.awt.headless=true -cp "$SYVAVEX_STANDIN_CP")
java "${jvm[@]}" standin.StandInServer &
server=$!
trap 'kill $server 2>/dev/null' EXIT
x=(); [ -n "${DISPLAY:-}" ] || x=(xvfb-run -a -s "-screen 0 1280x720x24")
"${x[@]}" java "${jvm[@]}" net.minecraft.client.main.Main "$@"
