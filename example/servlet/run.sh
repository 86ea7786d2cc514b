#!/usr/bin/env bash
# Builds the stubs, the plug-in and the web application, then runs it in Jetty under the stand-in
# host agent: http://localhost:8080/messages (another port with PORT=...).
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q -f stubs/pom.xml install
mvn -B -q package -DskipTests
mvn -B -q -f example/servlet/pom.xml package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -javaagent:stubs/target/host-sdk-stubs-1.0-SNAPSHOT.jar=target/weld2-plugin-1.0-SNAPSHOT.jar \
  --add-opens java.base/java.lang=ALL-UNNAMED -Dport="${PORT:-8080}" \
  -cp "$(cat example/servlet/target/classpath.txt)" org.eclipse.jetty.xml.XmlConfiguration example/servlet/jetty.xml
