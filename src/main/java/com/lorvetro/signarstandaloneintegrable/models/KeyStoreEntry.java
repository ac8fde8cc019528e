/*
 * Pairs a private key with its certificate chain and exposes the chain's first certificate as the
 * signing certificate. Validity checks, expiry time, a Bouncy Castle holder and a readable subject
 * and issuer summary all derive from that one certificate.
 */
package com.lorvetro.signarstandaloneintegrable.models;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class KeyStoreEntry {

    private final PrivateKey privateKey;
    private final Certificate[] certificateChain;
    private final X509Certificate x509SigningCertificate;
    /**
     * Maps the serial number OID to a keyword so getName in toString prints serialNumber=...
     * instead of the dotted OID.
     */
    private final Map<String, String> oids = new HashMap<>();

    public KeyStoreEntry(PrivateKey privateKey, Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
        // The chain must be non-empty with an X509Certificate first, otherwise construction
        // throws.
        this.x509SigningCertificate = (X509Certificate) this.certificateChain[0];
        this.oids.put("2.5.4.5", "serialNumber");
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public X509Certificate getX509SigningCertificate() {
        return x509SigningCertificate;
    }

    public JcaX509CertificateHolder getSigningCertificateHolder() throws CertificateEncodingException {
        return new JcaX509CertificateHolder(this.x509SigningCertificate);
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        this.x509SigningCertificate.checkValidity();
    }

    public long getNotAfterMillis() {
        return this.x509SigningCertificate.getNotAfter().getTime();
    }

    @Override
    public String toString() {
        // Subject, a blank line, then "Emitido por" and the issuer, both in RFC 2253 form using
        // the OID map.
        return String.format(
                "%s\n\nEmitido por %s",
                this.x509SigningCertificate.getSubjectX500Principal().getName("RFC2253", this.oids),
                this.x509SigningCertificate.getIssuerX500Principal().getName("RFC2253", this.oids)
        );
    }
}
