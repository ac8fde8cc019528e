/*
 * Lists the two kinds of document origin: local or remote.
 */
package com.lorvetro.signarstandaloneintegrable.configs;

public enum DocumentOriginSource
{
    LOCAL, REMOTE
}
