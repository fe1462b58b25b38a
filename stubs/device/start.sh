#!/bin/bash
# Stand-in for the phone (the device), written for this project: builds the app and runs it under
# Robolectric as the phone (phone.Device), which reads the user's commands on standard input.
# BUILD_DIR: the build folder (default target); PHONE_DIR: the phone's folder (default phone),
# storage/ in it is the shared storage, data/ the app's private data; UPDATE_DIR: the update
# server's folder (default /tmp/updateserver); JAVA_OPTS: more JVM options.
set -e
cd "$(dirname "$0")/../.."
B=$(realpath -m "${BUILD_DIR:-target}")
P=$(realpath -m "${PHONE_DIR:-phone}")
mkdir -p "$B" "$P/storage" "$P/data"
# The app's server names resolve to this machine; the update server's certificate is trusted once
# it has made it (stubs/updateserver/start.sh).
U=${UPDATE_DIR:-/tmp/updateserver}
NET="-Djdk.net.hosts.file=$PWD/stubs/updateserver/hosts"
[ -f "$U/truststore.p12" ] && NET="$NET -Djavax.net.ssl.trustStore=$U/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
mvn -q -B "-DbuildDir=$B" test-compile dependency:build-classpath \
    "-Dmdep.outputFile=$B/device-classpath.txt" -Dmdep.includeScope=test >&2
# Exit code 3: the app restarted itself (a new process, the same phone).
while :; do
java -Dfile.encoding=UTF-8 -Dsun.stdout.encoding=UTF-8 -Dsun.stderr.encoding=UTF-8 \
    -Drobolectric.usePreinstrumentedJars=false \
    --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED \
    "-Dphone.dir=$P" $NET $JAVA_OPTS \
    -cp "$B/classes:$B/test-classes:$(cat "$B/device-classpath.txt")" phone.Device && rc=0 || rc=$?
[ "$rc" = 3 ] || exit "$rc"
done
