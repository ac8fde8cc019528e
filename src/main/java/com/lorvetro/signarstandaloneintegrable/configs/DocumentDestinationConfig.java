/*
 * Describes a document destination: a fixed source, local or remote, plus optional remote settings
 * (URLs by key, headers, extra values and a file field name) that stay null until their setters
 * run.
 */
package com.lorvetro.signarstandaloneintegrable.configs;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class DocumentDestinationConfig
{
    private final DocumentDestinationSource source;
    private Map<String, URI> remoteUrls;
    private Map<String, String> remoteHeaders;
    private Map<String, String> remoteExtras;
    private String remoteFileFieldName;

    public DocumentDestinationConfig (DocumentDestinationSource source)
    {
        this.source = source;
    }

    public DocumentDestinationSource getSource ()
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

    public Map<String, String> getRemoteExtras ()
    {
        return remoteExtras;
    }

    public void setRemoteExtras (Map<String, String> remoteExtras)
    {
        this.remoteExtras = remoteExtras;
    }

    public String getRemoteFileFieldName ()
    {
        return remoteFileFieldName;
    }

    public void setRemoteFileFieldName (String remoteFileFieldName)
    {
        this.remoteFileFieldName = remoteFileFieldName;
    }

    /**
     * Creates the header map on first use so shared headers can be added even when none were set,
     * and same-named headers take the shared value. A later setRemoteHeaders call replaces the map
     * and drops these headers, and a map set as unmodifiable makes putAll throw.
     */
    public void addSharedHeaders (Map<String, String> sharedHeaders)
    {
        if (remoteHeaders == null)
            remoteHeaders = new HashMap<>();

        remoteHeaders.putAll(sharedHeaders);
    }
}
