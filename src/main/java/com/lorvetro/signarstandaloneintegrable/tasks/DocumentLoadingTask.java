/*
 * Downloads the documents listed in the origin configuration on a background JavaFX task and
 * publishes each as a Document in an observable list. call() reads the configured source and only
 * REMOTE does anything; any other source returns at once and leaves the list empty. For REMOTE,
 * each URL in a map keyed by remote id is fetched in turn with GET and the configured headers, and
 * FileDownloadHandler writes the body under the download directory. Each finished file is added to
 * the list through Platform.runLater, so listeners on documentsProperty see changes only on the FX
 * application thread, while the message and progress advance per file.
 */
package com.lorvetro.signarstandaloneintegrable.tasks;

import com.lorvetro.signarstandaloneintegrable.AppConstants;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentOriginConfig;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentOriginSource;
import com.lorvetro.signarstandaloneintegrable.models.Document;
import com.lorvetro.signarstandaloneintegrable.utils.FileDownloadHandler;
import com.lorvetro.signarstandaloneintegrable.utils.LogUtils;
import com.lorvetro.signarstandaloneintegrable.utils.MiscUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

public class DocumentLoadingTask extends Task<Void> {

    /**
     * Attributes
     */

    private final HttpClient http;
    private final DocumentOriginConfig documentOriginConfig;
    /**
     * Starts as an empty observable list; call() only appends to it, and only from the FX thread.
     */
    private final ReadOnlyObjectWrapper<ObservableList<Document>> documents = new ReadOnlyObjectWrapper<>(
            this, "documents", FXCollections.observableArrayList()
    );

    /**
     * Constructor
     */

    public DocumentLoadingTask(HttpClient http, DocumentOriginConfig documentOriginConfig) {
        this.http = http;
        this.documentOriginConfig = documentOriginConfig;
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
        DocumentOriginSource source = this.documentOriginConfig.getSource();

        LogUtils.info("Documents origin source: " + source);

        switch (source) {
            case REMOTE -> {
                Map<String, URI> urls = this.documentOriginConfig.getRemoteUrls();
                // Headers become the alternating name, value sequence that
                // HttpRequest.Builder.headers takes.
                String[] headers = MiscUtils.mapToArray(this.documentOriginConfig.getRemoteHeaders());
                int size = urls.size();
                int i = 1;

                for (Map.Entry<String, URI> entry : urls.entrySet()) {
                    // Cancellation is checked only before each download starts.
                    if (isCancelled()) {
                        break;
                    }

                    this.updateMessage(String.format("Descargando documento (%d/%d)...", i, size));

                    HttpRequest request = HttpRequest
                            .newBuilder()
                            .GET()
                            .uri(entry.getValue())
                            .headers(headers)
                            .build();
                    HttpResponse<Path> response = this.http.send(
                            request,
                            new FileDownloadHandler(
                                    Path.of(AppConstants.LORVETRO_DOWNLOAD_DIR),
                                    StandardOpenOption.CREATE, StandardOpenOption.WRITE
                            )
                    );

                    // response and entry are fresh on each iteration, so every queued Runnable
                    // attaches its own file to its own remote id.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            Document document = new Document(response.body());

                            document.setRemoteId(entry.getKey());
                            documents.get().add(document);
                        }
                    });
                    // i starts at 1, so with 3 URLs progress reads 1/3, 2/3, then 3/3 after the
                    // last file.
                    this.updateProgress(i++, size);
                }
            }
        }

        return null;
    }
}
