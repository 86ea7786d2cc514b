#!/usr/bin/env bash
# Builds the stubs, the plug-in and the example, then runs the example under the stand-in host agent.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -f stubs/pom.xml install
mvn -B -q package -DskipTests
mvn -B -q -f example/pom.xml compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -javaagent:stubs/target/host-sdk-stubs-1.0-SNAPSHOT.jar=target/weld2-plugin-1.0-SNAPSHOT.jar \
  --add-opens java.base/java.lang=ALL-UNNAMED \
  -cp example/target/classes:$(cat example/target/classpath.txt) example.Main
