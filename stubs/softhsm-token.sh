#!/usr/bin/env bash
# Smart-card stand-in: Debian's softhsm2, a real PKCS#11 token, replaces the card that these
# machines lack. Creates (again, if it ran before) two tokens with user PIN 135531:
#  - "docrypt": the test PKI's "signer" key and certificate (issued by the test CA, whose DN
#    QualifiedDocryptSession's filter accepts), one CKA_ID for both;
#  - "obcy": a key whose only certificate is self-issued by an issuer the filter refuses.
# Writes pkcs11.config (read by PKCS11CertLoader from the working directory) for "docrypt", and
# pkcs11-obcy.config for "obcy", in the project folder. Needs root for apt-get.
set -euo pipefail
cd "$(dirname "$0")/.."
PIN=135531

if ! command -v softhsm2-util >/dev/null || ! command -v pkcs11-tool >/dev/null || ! command -v openssl >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y softhsm2 opensc openssl
fi
LIB=$(dpkg -L libsofthsm2 | grep '/libsofthsm2\.so$' | head -n 1)
w=$(mktemp -d)
trap 'rm -rf "$w"' EXIT

# token <label> <key.pem> <cert.pem> <config>
token() {
    softhsm2-util --delete-token --token "$1" >/dev/null 2>&1 || true
    local slot
    slot=$(softhsm2-util --init-token --free --label "$1" --so-pin 000000 --pin $PIN | grep -o 'slot [0-9]*' | cut -d' ' -f2)
    softhsm2-util --import "$2" --token "$1" --label "$1" --id 01 --pin $PIN >/dev/null
    openssl x509 -in "$3" -outform DER -out "$w/cert.der"
    pkcs11-tool --module "$LIB" --token-label "$1" --login --pin $PIN \
        --write-object "$w/cert.der" --type cert --id 01 --label "$1" >/dev/null
    printf 'name=SmartCard\nlibrary=%s\nslot=%s\n' "$LIB" "$slot" > "$4"
}

keytool -importkeystore -noprompt -srckeystore src/test/resources/pki/signers.jks -srcstorepass signers \
    -srcalias signer -destkeystore "$w/signer.p12" -deststoretype PKCS12 -deststorepass signers 2>/dev/null
openssl pkcs12 -in "$w/signer.p12" -passin pass:signers -nocerts -nodes | openssl pkey -out "$w/signer.key"
token docrypt "$w/signer.key" src/test/resources/pki/signer.pem pkcs11.config

openssl req -x509 -newkey rsa:2048 -nodes -keyout "$w/obcy.key" -out "$w/obcy.pem" -days 3650 \
    -subj "/C=PL/O=Obcy/CN=Obcy wystawca" -addext "keyUsage=critical,digitalSignature,nonRepudiation" 2>/dev/null
token obcy "$w/obcy.key" "$w/obcy.pem" pkcs11-obcy.config
