#!/usr/bin/env bash
# Builds and runs the desktop host example (DesktopHost.java, dotnet_host.c) in target/desktop-host,
# against the built webbridge and the stand-in installation. Run `mvn -B package` first.
set -euo pipefail
top=$(cd "$(dirname "$0")/../.." && pwd)
here=$top/stubs/desktop-host
work=$top/target/desktop-host
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
rm -rf "$work" && mkdir -p "$work"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -o "$work/libdotnethost.so" "$here/dotnet_host.c"
cp="$top/target/webbridge/WEB-INF/classes:$top/target/webbridge/WEB-INF/lib/*:$top/target/equinox/*"
javac -cp "$cp" -d "$work" "$here/DesktopHost.java"
cd "$work"
exec java -cp "$work:$cp" DesktopHost "$work/libdotnethost.so" -Dcs.pipename=webbridge \
  -Dcs.root="$top/target/install/zentaria" -Dcs.settingsdir="$work/settings" -Dcs.logfile="$work/webbridge.log" "$@"
