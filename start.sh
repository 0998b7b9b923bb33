#!/usr/bin/env bash
# Starts the app on its host here (Robolectric) with the stubs/ backend running; see README.md.
set -e
cd "$(dirname "$0")"
python3 stubs/backend.py & backend=$!
trap 'kill $backend' EXIT
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
