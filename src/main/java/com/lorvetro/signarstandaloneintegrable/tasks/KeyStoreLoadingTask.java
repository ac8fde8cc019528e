/*
 * Runs as a JavaFX background task that goes through the configured key store sources in order
 * and, for a REMOTE source, downloads the key store over HTTP and records where it was saved.
 * Sources other than REMOTE are skipped here. downloadPath stays null unless a REMOTE source is
 * listed; if REMOTE appears more than once, the last download's path is the one kept. Callers read
 * getDownloadPath after call has finished, because the path is set only inside call.
 */
package com.lorvetro.signarstandaloneintegrable.tasks;

import com.lorvetro.signarstandaloneintegrable.AppConstants;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreConfig;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreSource;
import com.lorvetro.signarstandaloneintegrable.utils.FileDownloadHandler;
import com.lorvetro.signarstandaloneintegrable.utils.LogUtils;
import com.lorvetro.signarstandaloneintegrable.utils.MiscUtils;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

public class KeyStoreLoadingTask extends Task<Void> {

    private final HttpClient http;
    private final KeyStoreConfig keyStoreConfig;
    /**
     * Written only by call and null until a REMOTE download completes.
     */
    private Path downloadPath;

    public KeyStoreLoadingTask(HttpClient http, KeyStoreConfig keyStoreConfig) {
        this.http = http;
        this.keyStoreConfig = keyStoreConfig;
    }

    public Path getDownloadPath() {
        return downloadPath;
    }

    @Override
    protected Void call() throws Exception {
        List<KeyStoreSource> sources = keyStoreConfig.getSources();
        // With a list holding only REMOTE, this logs "Key store sources: REMOTE".
        LogUtils.info("Key store sources: %s".formatted(sources.stream().map(Enum::toString).collect(Collectors.joining(", "))));
        
        for (KeyStoreSource source : sources) {
            switch (source) {
                // Every source other than REMOTE lands here and is left for other code to handle.
                default:
                    break;
                case REMOTE: {
                    updateMessage("Descargando almacén de claves...");
                    // The headers map is flattened by MiscUtils.mapToArray into the alternating
                    // name, value sequence that HttpRequest.Builder.headers expects.
                    HttpRequest request = HttpRequest.newBuilder()
                            .GET()
                            .uri(keyStoreConfig.getRemoteUrl())
                            .headers(MiscUtils.mapToArray(keyStoreConfig.getRemoteHeaders()))
                            .build();
                    // Blocks until the body has been written through FileDownloadHandler under the
                    // download directory, opened with CREATE and WRITE. Any exception from send
                    // propagates and fails the task.
                    HttpResponse<Path> response = http.send(request, new FileDownloadHandler(
                            Path.of(AppConstants.LORVETRO_DOWNLOAD_DIR),
                            StandardOpenOption.CREATE,
                            StandardOpenOption.WRITE)
                    );

                    File file = response.body().toFile();
                    // Registers the downloaded key store for deletion when the JVM exits.
                    file.deleteOnExit();
                    downloadPath = file.toPath();
                    break;
                }
            }
        }

        return null;
    }
}
