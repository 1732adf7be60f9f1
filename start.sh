#!/usr/bin/env bash
# Starts the server stand-in (stubs/) on port 8765 and the MIDlet in MicroEmulator's Swing window
# (under Xvfb when there is no display). Closing the window or Ctrl+C stops both.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -cp "$CP" stub.PaymentServer 8765 &
SERVER=$!
trap 'kill $SERVER' EXIT
RUN=java
if [ -z "$DISPLAY" ]; then
  command -v xvfb-run >/dev/null || { apt-get update && apt-get install -y xvfb; }
  RUN="xvfb-run -a java"
fi
$RUN -cp "$CP" org.microemu.app.Main --propertiesjad PaysME.jad --rms file --appclassloader system midp.PaysMEmidlet
