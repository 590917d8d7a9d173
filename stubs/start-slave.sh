#!/usr/bin/env bash
# Starts the slave (jk.JkSlaver) against the RS485 units stand-in (rs485.Units)
# over a socat pair of virtual serial ports; cleans up when it ends. Build first: mvn package
set -eu
cd "$(dirname "$0")/.."
cp="target/classes:target/dependency/*"
dir=$(mktemp -d)
socat pty,raw,echo=0,link="$dir/units" pty,raw,echo=0,link="$dir/slave" &
pids=$!
trap 'kill $pids 2>/dev/null; rm -rf "$dir"' EXIT
while [ ! -e "$dir/units" ] || [ ! -e "$dir/slave" ]; do sleep 0.1; done
java -cp "$cp" rs485.Units "$dir/units" "${UNITS:-4}" &
pids="$pids $!"
java -cp "$cp" -Dcom="$dir/slave" jk.JkSlaver
