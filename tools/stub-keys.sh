#!/bin/sh
# Makes the stand-in server's key material at build time (nothing committed): a self-signed
# certificate with one SAN per host of stubs/hosts in target/stub.p12, and a truststore holding it
# in target/stub-trust.p12 (password changeit). Redone when stubs/hosts is newer.
# target/stub-hosts is stubs/hosts on a loopback address of this work tree's own (127.0.x.y), so
# test runs in several work trees on one machine do not contend for 127.0.0.1:443; the server binds
# to the address its hosts file names.
set -e
ks=target/stub.p12; ts=target/stub-trust.p12
mkdir -p target
n=$(pwd | cksum | cut -d' ' -f1)
sed "s/^127\.0\.0\.1 /127.0.$((n / 254 % 254 + 1)).$((n % 254 + 1)) /" stubs/hosts > target/stub-hosts
[ -f "$ts" ] && [ "$ts" -nt stubs/hosts ] && exit 0
rm -f "$ks" "$ts" target/stub.cer
san=$(awk '!/^#/ && NF==2 {printf "%sdns:%s", s, $2; s=","}' stubs/hosts)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stubs" \
  -ext "SAN=$san" -keystore "$ks" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias stub -keystore "$ks" -storepass changeit -file target/stub.cer
keytool -importcert -alias stub -file target/stub.cer -keystore "$ts" -storetype PKCS12 -storepass changeit -noprompt
