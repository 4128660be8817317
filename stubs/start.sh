#!/usr/bin/env bash
# Builds the plug-in, then starts the uniVision device stand-in with the sample scene and the host
# stand-in (teach pendant program) with the installation settings. Needs a display.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CLASSPATH="target/robot-vision-1.0.0.jar:target/test-classes:$(cat target/classpath.txt)"
java -cp "$CLASSPATH" standin.device.DeviceStandIn 6008 stubs/scene.properties &
DEVICE=$!
trap 'kill $DEVICE 2>/dev/null' EXIT
java -cp "$CLASSPATH" standin.host.Host stubs/installation.properties
