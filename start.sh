#!/usr/bin/env bash
# The start: builds, starts the stand-in server on 127.0.0.1 and runs the app under Robolectric
# against it (screens to target/screens/). `bash start.sh server [port]` runs the server alone.
set -e
cd "$(dirname "$0")"
port=${2:-8190}
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
cp="target/classes:$(cat target/cp.txt)"
if [ "${1:-}" = server ]; then exec java -cp "$cp" server.TurnoverServer "$port"; fi
java -cp "$cp" server.TurnoverServer "$port" > target/server.log 2>&1 &
pid=$!
trap 'kill $pid' EXIT
sleep 2
mvn -B -q surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dturnover.server=127.0.0.1:$port
grep -E "^(== screen|   )" target/surefire-reports/com.velrito.turnover.AppStart-output.txt
