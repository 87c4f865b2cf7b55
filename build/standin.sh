#!/bin/bash
# Hosts file (every host name the code uses -> 127.0.0.1) and the TLS key store of the stand-in servers.
set -e
T=target
HOSTS=$(grep -rhoE 'https?://[A-Za-z0-9._-]+\.[A-Za-z]+' src/main/java src/main/res stubs 2>/dev/null \
  | sed -E 's#https?://##' | sort -u)
for h in $HOSTS localhost; do echo "127.0.0.1 $h"; done > $T/hosts.new
cmp -s $T/hosts.new $T/hosts && rm $T/hosts.new || mv $T/hosts.new $T/hosts  # unchanged: the key store stays
if [ ! -f $T/standin.p12 ] || [ $T/hosts -nt $T/standin.p12 ]; then
  rm -f $T/standin.p12
  SAN=$(for h in $HOSTS localhost; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$SAN" -keystore $T/standin.p12 -storetype PKCS12 -storepass standin -keypass standin >/dev/null 2>&1
fi
