/*
 * Lists the two kinds of document destination: local or remote.
 */
package com.lorvetro.signarstandaloneintegrable.configs;

public enum DocumentDestinationSource
{
    LOCAL, REMOTE
}
