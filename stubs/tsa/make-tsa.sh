#!/usr/bin/env bash
# Makes the TSA stand-in's key and certificate (tsa.p12, password "tsa"; tsa.pem; critical
# extended key usage timeStamping), the tests' copy of ks/trusted.ks (JKS, empty password) holding
# that certificate, and the client key selvalor-sa.pfx (empty password) that TimestampTest signs
# its requests with. Run once; the files are committed.
set -euo pipefail
cd "$(dirname "$0")"
w=$(mktemp -d)
trap 'rm -rf "$w"' EXIT
res=../../src/test/resources

openssl req -x509 -newkey rsa:2048 -nodes -keyout "$w/tsa.key" -out tsa.pem -days 7300 -config /dev/null \
    -subj "/C=PL/O=Test/CN=Test TSA" -addext "extendedKeyUsage=critical,timeStamping" \
    -addext "keyUsage=critical,digitalSignature" -addext "subjectKeyIdentifier=hash" 2>/dev/null
openssl pkcs12 -export -in tsa.pem -inkey "$w/tsa.key" -name tsa -out tsa.p12 -passout pass:tsa

openssl req -x509 -newkey rsa:2048 -nodes -keyout "$w/client.key" -out "$w/client.pem" -days 7300 \
    -config /dev/null -subj "/C=PL/O=Test/CN=Test klient TSA" -addext "keyUsage=critical,digitalSignature" 2>/dev/null
openssl pkcs12 -export -in "$w/client.pem" -inkey "$w/client.key" -name klient -passout pass: \
    -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1 -out $res/pl/selvalor/security/docrypt/selvalor-sa.pfx

cat > "$w/Trusted.java" <<'JAVA'
import java.io.*;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
public class Trusted {
    public static void main(String[] a) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("tsa", CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(a[0])));
        try (OutputStream out = new FileOutputStream(a[1])) { ks.store(out, new char[0]); }
    }
}
JAVA
mkdir -p $res/ks
java "$w/Trusted.java" tsa.pem $res/ks/trusted.ks
