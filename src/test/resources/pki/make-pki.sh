#!/usr/bin/env bash
# Makes the test PKI of this folder (run once; the files are committed):
# a test CA whose DN QualifiedDocryptSession's issuer filter accepts, a signer, a revoked signer,
# the CA's CRL (served on loopback by the tests), signers.jks (password "signers", aliases
# signer and revoked), the signer's PKCS#8 key signer.p8 (WS-Security) and the test copy of
# trustedcerts.jks (password "kssecurity").
set -euo pipefail
cd "$(dirname "$0")"
CDP=URI:http://localhost:18089/ca.crl
w=$(mktemp -d)
touch "$w/index.txt"; echo 1000 > "$w/serial"
cat > "$w/ca.cnf" <<CNF
[ca]
default_ca = test
[test]
dir = $w
database = $w/index.txt
serial = $w/serial
new_certs_dir = $w
default_md = sha256
policy = any
preserve = yes
copy_extensions = none
[any]
countryName = optional
organizationName = optional
commonName = supplied
[req]
distinguished_name = dn
[dn]
[v3_ca]
basicConstraints = critical,CA:true
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid:always
[signer]
basicConstraints = CA:false
keyUsage = critical,digitalSignature,nonRepudiation
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid:always
crlDistributionPoints = $CDP
[crl]
authorityKeyIdentifier = keyid:always
CNF
ca() { openssl ca -batch -config "$w/ca.cnf" -notext "$@" 2>/dev/null; }

openssl req -new -newkey rsa:2048 -nodes -keyout ca.key -out "$w/ca.csr" -config "$w/ca.cnf" \
    -subj "/C=PL/O=Krajowa Izba Rozliczeniowa S.A./CN=Kwalifikowany OZK22" 2>/dev/null
ca -selfsign -keyfile ca.key -in "$w/ca.csr" -out ca.pem -extensions v3_ca \
    -startdate 20260101000000Z -enddate 20560101000000Z

for n in signer revoked; do
    openssl req -new -newkey rsa:2048 -nodes -keyout "$w/$n.key" -out "$w/$n.csr" -config "$w/ca.cnf" \
        -subj "/C=PL/O=Test/CN=Test $n" 2>/dev/null
    ca -cert ca.pem -keyfile ca.key -in "$w/$n.csr" -out $n.pem -extensions signer \
        -startdate 20260101000000Z -enddate 20460101000000Z
    openssl pkcs12 -export -in $n.pem -inkey "$w/$n.key" -name $n -out "$w/$n.p12" -passout pass:signers
    keytool -importkeystore -noprompt -srckeystore "$w/$n.p12" -srcstoretype PKCS12 -srcstorepass signers \
        -destkeystore signers.jks -deststoretype JKS -deststorepass signers -destkeypass signers 2>/dev/null
done

openssl pkcs8 -topk8 -nocrypt -in "$w/signer.key" -outform DER -out signer.p8

ca -cert ca.pem -keyfile ca.key -revoke revoked.pem
ca -cert ca.pem -keyfile ca.key -gencrl -crlexts crl -crldays 7300 -out "$w/ca.crl.pem"
openssl crl -in "$w/ca.crl.pem" -outform DER -out ca.crl

t=../pl/selvalor/security/docrypt/providers/data
mkdir -p $t; rm -f $t/trustedcerts.jks
keytool -importcert -noprompt -alias testca -file ca.pem -keystore $t/trustedcerts.jks \
    -storetype JKS -storepass kssecurity 2>/dev/null
rm -rf "$w"
