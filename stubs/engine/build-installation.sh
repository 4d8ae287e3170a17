#!/usr/bin/env bash
# Builds the stand-in installation of the engine at cs.root (first argument), from the stand-in
# bundles beside this script and the Equinox framework jar (second argument):
#   plugins/, server/plugins/, web/plugins/  org.eclipse.osgi_<version>.jar and the engine bundles
#   configuration/webserver/config.ini       the bundles to install, eclipse.ignoreApp=true
#   web/html, web/js, web/ext, web/css, doc  a file each, for the web client's static contexts
#   web/selenium                             the (empty) bundle folder that cs.webtest adds
#   ../java/<project>                        the development tree for cs.devplugins (META-INF, bin/)
set -euo pipefail
[ $# -eq 2 ] || { echo "usage: $0 CS_ROOT ORG_ECLIPSE_OSGI_JAR" >&2; exit 2; }
root=$(realpath -m "$1")
osgi=$(realpath "$2")
here=$(cd "$(dirname "$0")" && pwd)
version=$(unzip -p "$osgi" META-INF/MANIFEST.MF | sed -n 's/^Bundle-Version: *\([^[:space:]]*\).*/\1/p')
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

bundles=()
for dir in "$here"/com.zentaria.*/; do
  bundle=$(basename "$dir")
  project=${bundle#com.zentaria.}
  dev="$(dirname "$root")/java/$project"
  rm -rf "$dev" && mkdir -p "$dev/bin"
  javac --release 17 -d "$dev/bin" $(find "$dir/src" -name '*.java')
  cp -r "$dir/META-INF" "$dev/"
  jar cfm "$work/${bundle}_1.0.0.jar" "$dir/META-INF/MANIFEST.MF" -C "$dev/bin" .
  bundles+=("${bundle}_1.0.0.jar")
done

for plugins in plugins server/plugins web/plugins; do
  rm -rf "${root:?}/$plugins" && mkdir -p "$root/$plugins"
  cp "$osgi" "$root/$plugins/org.eclipse.osgi_$version.jar"
  cp "$work"/*.jar "$root/$plugins/"
done

mkdir -p "$root/configuration/webserver"
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "eclipse.ignoreApp=true"
  echo "osgi.noShutdown=true"
} > "$root/configuration/webserver/config.ini"

for static in html js ext css selenium; do
  mkdir -p "$root/web/$static"
done
echo "<html><body>webbridge stand-in installation</body></html>" > "$root/web/html/index.html"
echo "console.log('webbridge stand-in installation');" > "$root/web/js/app.js"
echo "webbridge stand-in extension" > "$root/web/ext/readme.txt"
echo "body { margin: 0; }" > "$root/web/css/style.css"
mkdir -p "$root/doc"
echo "<html><body>webbridge stand-in documentation</body></html>" > "$root/doc/index.html"
echo "Built the stand-in installation at $root"
