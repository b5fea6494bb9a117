#!/usr/bin/env bash
# Makes the stub server's certificate for the https hosts; the test JVM trusts the same file.
set -euo pipefail
cd "$(dirname "$0")/.."
ks=target/stub.jks
san="dns:app.listings.example,dns:app.homes-portal.example,dns:app.estates-listing.example,dns:app.agency-feed.example,dns:api.example,dns:auth.realty.example"
# a keystore made for another list of hosts is made again
[ -f $ks ] && [ "$(cat $ks.san 2>/dev/null)" = "$san" ] && exit 0
rm -f $ks
mkdir -p target
keytool -genkeypair -keystore $ks -storepass stubpass -keypass stubpass -alias stub -keyalg RSA \
  -keysize 2048 -validity 3650 -dname "CN=app.listings.example" -ext "SAN=$san" >/dev/null 2>&1
echo "$san" > $ks.san
