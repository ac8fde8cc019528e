/*
 * Unchecked exception whose message names a requested signature page and the document's total page
 * count.
 */
package com.lorvetro.signarstandaloneintegrable.exceptions;

public class PageNumberOutOfRangeException extends RuntimeException {

    private static final long serialVersionUID = -8675582763135092078L;

    public PageNumberOutOfRangeException(int pageNumber, int totalPages) {
        super(String.format("The signature page number '%d' is greater than the total number of pages '%d'.", pageNumber, totalPages));
    }
}
