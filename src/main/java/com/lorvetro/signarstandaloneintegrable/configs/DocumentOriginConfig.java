/*
 * Describes where documents are obtained: a fixed local or remote source, with optional remote
 * URLs by key and headers.
 */
package com.lorvetro.signarstandaloneintegrable.configs;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class DocumentOriginConfig
{
    private final DocumentOriginSource source;
    /**
     * Null until setRemoteUrls runs.
     */
    private Map<String, URI> remoteUrls;
    private Map<String, String> remoteHeaders;

    public DocumentOriginConfig (DocumentOriginSource source)
    {
        this.source = source;
    }

    public DocumentOriginSource getSource ()
    {
        return source;
    }

    public Map<String, URI> getRemoteUrls ()
    {
        return remoteUrls;
    }

    public void setRemoteUrls (Map<String, URI> remoteUrls)
    {
        this.remoteUrls = remoteUrls;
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
     * Lazily creates the header map, then merges the shared headers, which overwrite same-named
     * ones; calling setRemoteHeaders afterwards discards them.
     */
    public void addSharedHeaders (Map<String, String> sharedHeaders)
    {
        if (remoteHeaders == null)
            remoteHeaders = new HashMap<>();

        remoteHeaders.putAll(sharedHeaders);
    }
}
