#!/bin/sh
# Stand-in for the maker's update and crash-report server, written for this project: starts
# UpdateServer.java (plain JDK, run as a single source file) on port 443 (needs root) unless
# --port is given. The app reaches it through a hosts file and a trust store given to its JVM:
#   -Djdk.net.hosts.file=stubs/updateserver/hosts
#   -Djavax.net.ssl.trustStore=$UPDATE_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
# The certificate and trust store are made at first start, so start this before the app.
# usage: stubs/updateserver/start.sh LATEST TIP [--port N] [--file APP] [--required MIN] [--package NAME]
#   e.g. stubs/updateserver/start.sh 1.1.0 "1.1.0: faster uploads" --required 1.0.5
# UPDATE_DIR (default /tmp/updateserver) holds the certificate, the served file and the crash logs
# received (bugfiles/). TIP "" shows no tip line.
if [ $# -lt 2 ]; then sed -n '8,11p' "$0"; exit 2; fi
exec java "$(dirname "$0")/UpdateServer.java" "$@" --dir "${UPDATE_DIR:-/tmp/updateserver}"
