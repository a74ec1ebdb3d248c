#!/usr/bin/env bash
# Builds the program, starts the stand-in server (stubs/) on 127.0.0.1:18080 and the program in
# MicroEmulator's window with stubs/gamehall.jad, which points login, game server and proxy there.
# Closing the window stops both. A second client: run "bash run.sh --client" while the first runs.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
if [ "$1" != "--client" ]; then
  java stubs/StandInServer.java 18080 "${SEATS:-2}" &
  trap 'kill $!' EXIT
  sleep 2
fi
java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main --propertiesjad stubs/gamehall.jad chat.GameMidlet
