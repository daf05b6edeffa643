#!/usr/bin/env bash
# Stand-in for the smart-card token (a device): makes a SoftHSM2 token in the folder given,
# with user PIN 11111111 and three RSA keys with self-signed certificates (issued 10 days ago,
# 1 day ago, and one valid only from 10 days on), a SoftHSM2 config that SOFTHSM2_CONF points at,
# an app home whose lib/x64_so/libASEP11.so links to SoftHSM where the code looks for the Athena
# library on Linux, and a key store server.p12 (password "server") for a test HTTPS server.
set -euo pipefail
dir=$1
lib=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$dir"
mkdir -p "$dir/tokens" "$dir/app-home/lib/x64_so"
printf 'directories.tokendir = %s\nobjectstore.backend = file\n' "$dir/tokens" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label TransportTerminal --so-pin 22222222 --pin 11111111 > /dev/null
printf 'name=Token\nlibrary=%s\n' "$lib" > "$dir/token.cfg"
for cert in "old -10d" "new -1d" "future +10d"; do
  set -- $cert
  keytool -genkeypair -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$dir/token.cfg" \
    -storepass 11111111 -alias "$1" -keyalg RSA -keysize 2048 -dname "CN=$1, O=Transport" -startdate "$2" -validity 365
done
ln -s "$lib" "$dir/app-home/lib/x64_so/libASEP11.so"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass server -alias server \
  -keyalg RSA -dname CN=localhost -validity 365
