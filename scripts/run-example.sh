#!/usr/bin/env bash
# Starts the stand-in backend (stubs/), runs the example host under Robolectric with the given
# messages, and stops the backend. Usage: scripts/run-example.sh "Any pizza nearby?" "And sushi?"
# Prints what each screen shows (also in target/example/report.txt; the build's log is
# target/example/run.log); pictures go to target/example/{in-screen,full-screen}.png.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${STUB_PORT:-8787}
[ $# -gt 0 ] || set -- "Any pizza nearby?"
messages=$(IFS='|'; echo "$*")

mkdir -p target
java stubs/ChatBackendStub.java "$port" > target/stub.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
  grep -q "Chat backend stub on" target/stub.log 2>/dev/null && break
  kill -0 $stub 2>/dev/null || { cat target/stub.log >&2; exit 1; }
  sleep 0.2
done

mkdir -p target/example
if ! mvn -B -q -Pexample test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dchat.baseUrl="http://127.0.0.1:$port" -Dexample.messages="$messages" > target/example/run.log 2>&1; then
  grep -a -E 'ERROR|Exception|at io\.github' target/example/run.log | head -40 >&2
  exit 1
fi
cat target/example/report.txt
