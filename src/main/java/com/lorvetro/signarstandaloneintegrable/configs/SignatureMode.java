/*
 * Selects an invisible or a visible signature; only INVISIBLE hides it.
 */
package com.lorvetro.signarstandaloneintegrable.configs;

public enum SignatureMode
{
    INVISIBLE, EXISTING_SHEET
}
