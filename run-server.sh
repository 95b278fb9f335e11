#!/usr/bin/env bash
# Starts the stand-in server (stubs/) with the built plug-in in <run folder>/plugins/ (default: run/).
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-run}
mkdir -p "$dir/plugins"
cp "$here/plugin/target/cineframe.jar" "$dir/plugins/"
cd "$dir"
exec java -jar "$here/stubs/target/stand-in-server.jar"
