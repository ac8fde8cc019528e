/*
 * Unchecked exception carrying an HTTP status code; FootprintRecordTask throws it for statuses
 * outside 200–299.
 */
package com.lorvetro.signarstandaloneintegrable.exceptions;

public class StatusCodeUnexpectedException extends RuntimeException {

    private static final long serialVersionUID = -3254298052556039898L;

    public StatusCodeUnexpectedException(int statusCode) {
        super(String.format("An unexpected status code was obtained: %d.", statusCode));
    }
}
