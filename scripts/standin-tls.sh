#!/usr/bin/env bash
# Makes the stand-in server's TLS key and certificate, BUILD/standin/tls.p12, for the OSS and log
# host names fixed in the code. The tests' JVM resolves those names to 127.0.0.1 (stubs/hosts) and
# trusts this certificate (javax.net.ssl.trustStore); see surefire's argLine in pom.xml.
set -euo pipefail
out="$2/standin/tls.p12"
[ -f "$out" ] && exit 0
mkdir -p "$(dirname "$out")"
keytool -genkeypair -keystore "$out" -storetype PKCS12 -storepass standin -alias standin \
  -keyalg EC -groupname secp256r1 -validity 3650 -dname "CN=stand-in server" \
  -ext "SAN=dns:oss-cn-hangzhou.aliyuncs.com,dns:test1-auth-image.oss-cn-hangzhou.aliyuncs.com,dns:prod-auth-image.oss-cn-hangzhou.aliyuncs.com,dns:logs.example"
