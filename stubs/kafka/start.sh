#!/usr/bin/env bash
# Starts the real Kafka broker (not a stand-in), single-node KRaft on localhost:9092, from Maven
# Central's kafka_2.13. Runs in the foreground; ready in about 3 s.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=$(cat target/classpath.txt)
CLUSTER_ID=$(java -cp "$CP" kafka.tools.StorageTool random-uuid)
java -cp "$CP" kafka.tools.StorageTool format --ignore-formatted -t "$CLUSTER_ID" -c server.properties
exec java -cp "$CP" -Dlog4j.configuration=file:log4j.properties kafka.Kafka server.properties
