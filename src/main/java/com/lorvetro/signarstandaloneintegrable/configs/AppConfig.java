/*
 * Bundles the template id and the key store, document origin, document destination and signature
 * configurations into one object whose references are fixed at construction.
 */
package com.lorvetro.signarstandaloneintegrable.configs;

import java.util.Map;

public class AppConfig
{
    private final String templateId;
    private final KeyStoreConfig keyStoreConfig;
    private final DocumentOriginConfig documentOriginConfig;
    private final DocumentDestinationConfig documentDestinationConfig;
    private final SignatureConfig signatureConfig;

    public AppConfig (String templateId, KeyStoreConfig keyStoreConfig, DocumentOriginConfig documentOriginConfig, DocumentDestinationConfig documentDestinationConfig, SignatureConfig signatureConfig)
    {
        this.templateId = templateId;
        this.keyStoreConfig = keyStoreConfig;
        this.documentOriginConfig = documentOriginConfig;
        this.documentDestinationConfig = documentDestinationConfig;
        this.signatureConfig = signatureConfig;
    }

    public String getTemplateId ()
    {
        return templateId;
    }

    public KeyStoreConfig getKeyStoreConfig ()
    {
        return keyStoreConfig;
    }

    public DocumentOriginConfig getDocumentOriginConfig ()
    {
        return documentOriginConfig;
    }

    public DocumentDestinationConfig getDocumentDestinationConfig ()
    {
        return documentDestinationConfig;
    }

    public SignatureConfig getSignatureConfig ()
    {
        return signatureConfig;
    }

    /**
     * Merges the same headers into the three configs that carry remote headers, while the
     * signature config gets none. Each of the three creates its map if it has none, and a shared
     * value replaces any header of the same name. If one of these component configs is null, this
     * throws a NullPointerException.
     */
    public void setSharedHeaders (Map<String, String> sharedHeaders)
    {
        keyStoreConfig.addSharedHeaders(sharedHeaders);
        documentOriginConfig.addSharedHeaders(sharedHeaders);
        documentDestinationConfig.addSharedHeaders(sharedHeaders);
    }
}
