#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in server (stubs/) on localhost:8080 and opens the
# MicroEmulator phone window with the MIDlet and its descriptor, src/main/jad/Directions.jad.
# Record stores: memory (the default: every start is a first run) or file (kept across starts).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
java stubs/StandInServer.java &
server=$!
trap 'kill $server' EXIT
until (echo > /dev/tcp/127.0.0.1/8080) 2>/dev/null; do sleep 0.5; done
java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --rms "${1:-memory}" \
    --appclassloader system Directions --propertiesjad src/main/jad/Directions.jad
