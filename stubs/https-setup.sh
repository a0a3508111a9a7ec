#!/usr/bin/env bash
# Stands in for public DNS and a public certificate authority for the HTTPS stand-ins
# (HttpsStandIns): makes a key store with one certificate for portal.example, updates.example and
# diagnostics.example, a trust store holding that certificate for the app's JVM, and a hosts file
# that points those names (and localhost) at this machine.
# Usage: bash stubs/https-setup.sh OUT_DIR   (writes standins.p12, standins.pem, truststore.p12, hosts)
# The app's JVM then gets: -Djdk.net.hosts.file=OUT_DIR/hosts
#   -Djavax.net.ssl.trustStore=OUT_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin
set -euo pipefail
out=${1:?output directory}
pass=standin
mkdir -p "$out"
if [ ! -f "$out/standins.p12" ] || [ ! -f "$out/truststore.p12" ]; then
    rm -f "$out/standins.p12" "$out/standins.pem" "$out/truststore.p12"
    keytool -genkeypair -alias standins -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=portal.example" -ext "SAN=dns:portal.example,dns:updates.example,dns:diagnostics.example" \
        -storetype PKCS12 -keystore "$out/standins.p12" -storepass "$pass" -keypass "$pass" 2>/dev/null
    keytool -exportcert -rfc -alias standins -keystore "$out/standins.p12" -storepass "$pass" \
        -file "$out/standins.pem" 2>/dev/null
    keytool -importcert -noprompt -alias standins -file "$out/standins.pem" -storetype PKCS12 \
        -keystore "$out/truststore.p12" -storepass "$pass" 2>/dev/null
fi
# With jdk.net.hosts.file set the JVM resolves names only from this file, so localhost and this
# machine's own name are listed too.
cat > "$out/hosts" <<HOSTS
127.0.0.1 portal.example updates.example diagnostics.example
127.0.0.1 localhost $(hostname)
HOSTS
