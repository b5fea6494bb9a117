#!/usr/bin/env bash
# Makes the stub server's certificate for the https hosts; the test JVM trusts the same file.
set -euo pipefail
cd "$(dirname "$0")/.."
ks=target/stub.jks
[ -f $ks ] && exit 0
mkdir -p target
keytool -genkeypair -keystore $ks -storepass stubpass -keypass stubpass -alias stub -keyalg RSA \
  -keysize 2048 -validity 3650 -dname "CN=app.listings.example" \
  -ext "SAN=dns:app.listings.example,dns:app.homes-portal.example" >/dev/null 2>&1
