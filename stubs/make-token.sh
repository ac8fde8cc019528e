#!/usr/bin/env bash
# Stand-in for the USB token: (re)creates a SoftHSM2 software token with the given label and PIN
# and puts in it an RSA key pair with a self-signed certificate, through pkcs11/linux/softhsm2.config.
# Usage, from the repo root: bash stubs/make-token.sh [label] [pin]
set -euo pipefail
cd "$(dirname "$0")/.."
label=${1:-signar}
pin=${2:-1234}

softhsm2-util --delete-token --token "$label" >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label "$label" --pin "$pin" --so-pin "$pin$pin"
keytool -genkeypair -keystore NONE -storetype PKCS11 \
    -addprovider SunPKCS11 -providerArg pkcs11/linux/softhsm2.config \
    -storepass "$pin" -alias token -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
    -validity 3650 -dname "CN=Firmante Token, O=Ejemplo, C=AR"
