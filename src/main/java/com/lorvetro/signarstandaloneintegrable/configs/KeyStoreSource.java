/*
 * Lists the three places a key store may come from.
 */
package com.lorvetro.signarstandaloneintegrable.configs;

public enum KeyStoreSource
{
    USB_TOKEN, REMOTE, BUILT_IN
}
