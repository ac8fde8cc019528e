package com.lorvetro.signarstandaloneintegrable.exceptions;

/**
 * Unchecked; raised when the license is invalid, expired or can not be verified.
 */
public class LicenseException extends RuntimeException {

    /**
     * Fixed so that serialized instances stay compatible while the class's fields do not change.
     */
    private static final long serialVersionUID = 5862093415873216204L;

    public LicenseException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
