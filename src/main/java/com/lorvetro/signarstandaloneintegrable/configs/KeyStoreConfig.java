/*
 * Describes how a key store may be obtained: the list of allowed sources, fixed at construction,
 * plus one optional remote URL and its headers.
 */
package com.lorvetro.signarstandaloneintegrable.configs;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyStoreConfig
{
    private final List<KeyStoreSource> sources;
    private URI remoteUrl;
    private Map<String, String> remoteHeaders;

    public KeyStoreConfig (List<KeyStoreSource> sources)
    {
        this.sources = sources;
    }

    public List<KeyStoreSource> getSources ()
    {
        return sources;
    }

    public URI getRemoteUrl ()
    {
        return remoteUrl;
    }

    public void setRemoteUrl (URI remoteUrl)
    {
        this.remoteUrl = remoteUrl;
    }

    public Map<String, String> getRemoteHeaders ()
    {
        return remoteHeaders;
    }

    public void setRemoteHeaders (Map<String, String> remoteHeaders)
    {
        this.remoteHeaders = remoteHeaders;
    }

    /**
     * Lazily creates the header map and merges the shared headers into it, overwriting same-named
     * entries; a later setRemoteHeaders call discards them.
     */
    public void addSharedHeaders (Map<String, String> sharedHeaders)
    {
        if (remoteHeaders == null)
            remoteHeaders = new HashMap<>();

        remoteHeaders.putAll(sharedHeaders);
    }
}
