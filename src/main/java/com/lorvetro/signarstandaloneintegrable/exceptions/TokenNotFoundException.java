/*
 * Unchecked exception KeyStoreAccessTask throws when no PKCS11 configuration yields a key store.
 */
package com.lorvetro.signarstandaloneintegrable.exceptions;

public class TokenNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 3290918682588269170L;

    public TokenNotFoundException() {
        super("PKCS11 provider not found.");
    }
}
