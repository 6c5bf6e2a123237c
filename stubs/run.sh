#!/usr/bin/env bash
# Starts the program here against the stand-ins: stubs/scanner.py on a pseudo-terminal for the
# scanner, and target/lib/libcivil.so (stubs/civil/civil.c) for the camera.
#   bash stubs/run.sh [lines.txt]     (lines.txt: the scanner sends its lines in place of a scan)
set -e
cd "$(dirname "$0")/.."
[ -f target/thermal.jar ] && [ -f target/lib/libcivil.so ] || mvn -q -B package -DskipTests
port=${SCANNER_PORT:-/tmp/thermal-scanner}
python3 stubs/scanner.py "$port" "$@" &
trap "kill $!" EXIT
while [ ! -L "$port" ]; do sleep 0.1; done
sed -i "s|^comPort=.*|comPort=$port|" target/settings.properties
cd target
java -Djava.library.path=lib -Dgnu.io.rxtx.SerialPorts="$port" -jar thermal.jar
