/*
 * First or last page, which SignatureConfig maps to 1 or the page count.
 */
package com.lorvetro.signarstandaloneintegrable.configs;

public enum SignaturePage
{
    FIRST, LAST
}
