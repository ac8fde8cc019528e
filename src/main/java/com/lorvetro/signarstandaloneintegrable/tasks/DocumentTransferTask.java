/*
 * Uploads each signed document to the destination configured for it, and removes it from the
 * shared observable list once its upload returns. The constructor snapshots the list, so call()
 * iterates a fixed copy while removals happen on the live list that documentsProperty exposes.
 * Only the REMOTE source is handled. For each document a multipart POST carries the signed PDF,
 * the configured extra text fields and headers, and goes to the URL stored under the document's
 * remote id, the id DocumentLoadingTask set when downloading. One Apache HttpClient serves the
 * whole batch and is closed at the end.
 */
package com.lorvetro.signarstandaloneintegrable.tasks;

import com.lorvetro.signarstandaloneintegrable.configs.DocumentDestinationConfig;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentDestinationSource;
import com.lorvetro.signarstandaloneintegrable.models.Document;
import com.lorvetro.signarstandaloneintegrable.utils.FileUploadHandler;
import com.lorvetro.signarstandaloneintegrable.utils.LogUtils;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;

public class DocumentTransferTask extends Task<Void> {

    /**
     * Attributes
     */

    private final List<Document> initialDocuments;
    private final DocumentDestinationConfig documentDestinationConfig;
    private final ReadOnlyObjectWrapper<ObservableList<Document>> documents;

    /**
     * Constructor
     */

    public DocumentTransferTask(ObservableList<Document> documents, DocumentDestinationConfig documentDestinationConfig) {
        // The copy is taken on the caller's thread, so later removals from the live list cannot
        // disturb the loop in call().
        this.initialDocuments = documents.stream().toList();
        this.documentDestinationConfig = documentDestinationConfig;
        // Wraps the caller's list itself, not the copy, so removals below reach whoever passed it
        // in.
        this.documents = new ReadOnlyObjectWrapper<>(
                this, "documents", documents
        );
    }

    /**
     * Getters
     */

    public final ObservableList<Document> getDocuments() {
        return documents.get();
    }

    public final ReadOnlyObjectProperty<ObservableList<Document>> documentsProperty() {
        return documents.getReadOnlyProperty();
    }

    @Override
    protected Void call() throws Exception {
        DocumentDestinationSource source = this.documentDestinationConfig.getSource();

        LogUtils.info("Documents destination source: " + source);

        switch (source) {
            case REMOTE -> {
                Map<String, URI> urls = this.documentDestinationConfig.getRemoteUrls();
                Map<String, String> headers = this.documentDestinationConfig.getRemoteHeaders();
                Map<String, String> extras = this.documentDestinationConfig.getRemoteExtras();
                int size = urls.size();
                int i = 1;

                try (CloseableHttpClient http = HttpClients.createDefault()) {
                    for (Document document : this.initialDocuments) {
                        // Cancellation is checked only between uploads.
                        if (isCancelled()) {
                            break;
                        }

                        this.updateMessage(String.format("Subiendo documento (%d/%d)...", i, size));

                        File signedFile = document.getSignedFile();
                        MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();

                        // When no field name is configured, the file part is sent under the name
                        // file.
                        String fileFieldName = this.documentDestinationConfig.getRemoteFileFieldName();

                        multipartBuilder.addBinaryBody(
                                fileFieldName != null ? fileFieldName : "file",
                                signedFile,
                                ContentType.APPLICATION_PDF,
                                signedFile.getName()
                        );

                        for (Map.Entry<String, String> extra : extras.entrySet()) {
                            multipartBuilder.addTextBody(extra.getKey(), extra.getValue());
                        }

                        // The URL comes from the remote id, so each file goes to the endpoint
                        // keyed the same way as its download.
                        HttpPost post = new HttpPost(urls.get(document.getRemoteId()));

                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            post.setHeader(header.getKey(), header.getValue());
                        }

                        post.setEntity(multipartBuilder.build());

                        try (
                                ClassicHttpResponse response = http.execute(
                                        post, new FileUploadHandler()
                                )
                        ) {
                            // Removal is queued to the FX thread because the list may back UI
                            // controls; it runs only after execute returns without throwing.
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    documents.get().remove(document);
                                }
                            });
                        }
                        // Progress advances only after the upload step, so 2 of 3 done reads 2/3.
                        this.updateProgress(i++, size);
                    }
                }
            }
        }

        return null;
    }
}
