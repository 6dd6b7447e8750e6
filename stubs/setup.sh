#!/usr/bin/env bash
# Stand-in setup: makes, when missing, what the stand-ins need under stubs/run/ (not committed):
# the media of catalogue.tsv (generated with ffmpeg), thumbnails, a self-signed certificate for
# the fixed hosts the mod names, a trust store, a hosts file and the ALSA "sound card" config.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run="$here/run"
[ -f "$run/.ready" ] && [ "$run/.ready" -nt "$here/catalogue.tsv" ] && [ "$run/.ready" -nt "$0" ] && exit 0
mkdir -p "$run/media" "$run/thumbs"
ff() { ffmpeg -nostdin -hide_banner -loglevel error -y "$@"; }
tone() { echo "sine=frequency=$1:sample_rate=44100"; }
while IFS=$'\t' read -r kind a b c d e f; do
  case "$kind" in
    video)
      ff -f lavfi -i "testsrc=size=320x180:rate=30" -f lavfi -i "$(tone "$e")" -t "$d" \
         -c:v libx264 -preset ultrafast -pix_fmt yuv420p -c:a aac "$run/media/video_$a.mp4"
      [ "$f" = yes ] && ff -f lavfi -i "$(tone "$e")" -t "$d" -c:a aac "$run/media/audio_$a.m4a"
      ff -ss 1 -i "$run/media/video_$a.mp4" -frames:v 1 -vf scale=320:180 "$run/thumbs/${a}_mq.jpg"
      ff -ss 1 -i "$run/media/video_$a.mp4" -frames:v 1 -vf "scale=480:270,pad=480:360:0:45" "$run/thumbs/${a}_hq.jpg" ;;
    episode)
      n=$(ls "$run/media" | grep -c "^ep_${a}_" || true)
      ff -f lavfi -i "$(tone "$d")" -t "$c" -c:a libmp3lame -b:a 128k "$run/media/ep_${a}_$((n + 1)).mp3" ;;
    radio)
      ff -f lavfi -i "$(tone "$b")" -t 10 -c:a libmp3lame -b:a 128k "$run/media/radio.mp3" ;;
  esac
done < <(grep -v '^#' "$here/catalogue.tsv")

rm -f "$run/server.p12" "$run/server.crt" "$run/truststore.p12"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=SyvaVex stand-in" \
  -ext "SAN=dns:www.googleapis.com,dns:i.ytimg.com,dns:itunes.apple.com,dns:github.com,dns:localhost" \
  -keystore "$run/server.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
keytool -exportcert -alias standin -keystore "$run/server.p12" -storepass changeit -file "$run/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file "$run/server.crt" -keystore "$run/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
printf '127.0.0.1 localhost www.googleapis.com i.ytimg.com itunes.apple.com github.com\n' > "$run/hosts"
# Sound card stand-in: the default PCM writes into a file over the "null" device
cat > "$run/asound.conf" <<CONF
</usr/share/alsa/alsa.conf>
pcm.!default {
    type file
    slave.pcm "null"
    file "$run/pcm.raw"
    format "raw"
    truncate false
}
CONF
touch "$run/.ready"
echo "[stand-in] setup done in $run"
