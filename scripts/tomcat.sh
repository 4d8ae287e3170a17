#!/usr/bin/env bash
# Starts the real Tomcat 9 (org.apache.tomcat:tomcat:9.0.98, zip, from Maven Central) in the
# foreground, on port 8080, with target/webbridge.war at /webbridge, org.eclipse.osgi and the
# Equinox launcher on its system classpath (bin/setenv.sh) and the servlet bridge stand-in in lib/.
# Arguments are -Dcs.x=y system properties; cs.root defaults to the stand-in installation
# target/install/zentaria. Ctrl-C (or SIGTERM) stops Tomcat. Run `mvn -B package` first.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
version=9.0.98
home=$top/target/tomcat/apache-tomcat-$version
if [ ! -d "$home" ]; then
  mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:$version:zip -DoutputDirectory="$top/target/tomcat"
  unzip -q "$top/target/tomcat/tomcat-$version.zip" -d "$top/target/tomcat"
  chmod +x "$home"/bin/*.sh
  rm -rf "${home:?}"/webapps/*
fi
rm -rf "$home/webapps/webbridge" "$home/webapps/webbridge.war" "$home/work/Catalina"
cp "$top/target/webbridge.war" "$home/webapps/webbridge.war"
cp "$top/target/webbridge-servletbridge.jar" "$home/lib/"
{
  echo "CLASSPATH=$top/target/equinox/org.eclipse.osgi.jar:$top/target/equinox/org.eclipse.equinox.launcher.jar"
  printf 'CATALINA_OPTS=%q\n' "-Dcs.root=$top/target/install/zentaria $*"
} > "$home/bin/setenv.sh"
echo "Tomcat $version: http://localhost:8080/webbridge, ws://localhost:8080/webbridge/websocket"
exec "$home/bin/catalina.sh" run
