#!/bin/sh
# Makes the short media files the provider stand-in serves as stream bytes (stubs/data/provider/media/):
# a generated test picture with a tone, H.264 baseline video and AAC audio, as MPEG-TS for live
# channels and as MP4 for films and episodes. Needs Debian's ffmpeg (apt-get install ffmpeg).
set -e
out="$(cd "$(dirname "$0")" && pwd)/data/provider/media"
mkdir -p "$out"
command -v ffmpeg >/dev/null || { echo "ffmpeg is missing: apt-get install -y ffmpeg" >&2; exit 1; }
encode() {
    [ -s "$out/$1" ] && return 0
    ffmpeg -v error -y -f lavfi -i "testsrc=size=320x180:rate=25" -f lavfi -i "sine=frequency=440:sample_rate=44100" \
        -t "$2" -c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 25 -b:v 150k -c:a aac -b:a 48k $3 "$out/$1"
}
encode live.ts 30 "-f mpegts"
encode film.mp4 60 "-movflags +faststart"
ls -l "$out"
