#!/bin/sh
# Starts the app under Robolectric (its host here) and prints what its first screen shows.
set -e
cd "$(dirname "$0")"
sh tools/setup.sh
exec mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
