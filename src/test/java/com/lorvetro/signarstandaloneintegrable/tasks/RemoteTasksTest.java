/*
 * Runs the tasks that reach remote servers against stubs/RemoteServer.java, started in its own JVM
 * on a free port and serving a shared temporary folder. The tests read back what the server writes
 * there. Request lines with their headers and form fields go to server.log, footprints to
 * footprints.jsonl, and uploaded files under received. The tests therefore assert on those files
 * and on the log text, not on replies. Covered are the key store download, the document download,
 * the footprint post, the signed-document upload, and a LOCAL destination that uploads nothing.
 */
package com.lorvetro.signarstandaloneintegrable.tasks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorvetro.signarstandaloneintegrable.AppConstants;
import com.lorvetro.signarstandaloneintegrable.FxToolkit;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentDestinationConfig;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentDestinationSource;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentOriginConfig;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentOriginSource;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreConfig;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreSource;
import com.lorvetro.signarstandaloneintegrable.exceptions.StatusCodeUnexpectedException;
import com.lorvetro.signarstandaloneintegrable.models.Document;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The tasks that talk to the licence's servers, against stubs/RemoteServer.java started as the
 * README says.
 */
class RemoteTasksTest {

    /**
     * Every remote config here sends this header, and the tests look for it in the server log.
     */
    private static final Map<String, String> HEADERS = Map.of("Authorization", "Bearer prueba");

    /**
     * Static, so a single folder serves all the tests and outlives each of them; it is both the
     * server's root and the place it writes to.
     */
    @TempDir
    static Path served;
    private static Process server;
    private static String base;
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void startServer() throws Exception {
        FxToolkit.start();
        int port;
        // Binding port 0 picks a free port, and the socket is then closed so the server can take
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // java runs the single source file directly, with the served folder and the port as
        // arguments. All its output goes to server.log, which the log checks read.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/RemoteServer.java", served.toString(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(served.resolve("server.log").toFile()).start();
        base = "http://127.0.0.1:" + port + "/";
        // Tries to connect every 100 ms until the server accepts. It fails after 300 tries, or at
        // once if the server process has ended.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                assertTrue(i < 300 && server.isAlive(), "the stand-in did not start");
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void keyStoreIsDownloadedWithItsHeaders() throws Exception {
        byte[] bytes = {1, 2, 3};
        // Three bytes are enough, because this test only downloads them; nothing opens them as a
        // key store.
        Files.write(served.resolve("store.p12"), bytes);
        // BUILT_IN is listed too, and the task is still expected to download from the remote url.
        KeyStoreConfig config = new KeyStoreConfig(List.of(KeyStoreSource.BUILT_IN, KeyStoreSource.REMOTE));
        config.setRemoteUrl(URI.create(base + "store.p12"));
        config.setRemoteHeaders(HEADERS);
        KeyStoreLoadingTask task = new KeyStoreLoadingTask(http, config);

        task.run();
        task.get();

        assertArrayEquals(bytes, Files.readAllBytes(task.getDownloadPath()));
        // The log line shows the request path and the headers received; this::log puts the whole
        // log into the failure message.
        assertTrue(log().contains("GET /store.p12 {Authorization=[Bearer prueba]"), this::log);
    }

    @Test
    void documentsAreDownloadedInOrderWithTheirRemoteIds() throws Exception {
        Files.write(served.resolve("doc-7.pdf"), new byte[2048]);
        Files.write(served.resolve("doc-3.pdf"), new byte[512]);
        // A LinkedHashMap with 7 before 3 checks that the download order follows the map, not the
        // ids.
        LinkedHashMap<String, URI> urls = new LinkedHashMap<>();
        urls.put("7", URI.create(base + "doc-7.pdf"));
        urls.put("3", URI.create(base + "doc-3.pdf"));
        DocumentLoadingTask task = new DocumentLoadingTask(http, origin(urls));

        task.run();
        task.get();

        // Copied on the FX thread, where the task publishes its list; onFx also waits until
        // everything the task posted has run.
        List<Document> documents = FxToolkit.onFx(() -> new ArrayList<>(task.getDocuments()));
        assertEquals(List.of("doc-7.pdf", "doc-3.pdf"), documents.stream().map(Document::getName).toList());
        assertEquals(List.of("7", "3"), documents.stream().map(Document::getRemoteId).toList());
        // Sizes are kilobytes to two decimals: 2048 / 1024 = 2.0 and 512 / 1024 = 0.5.
        assertEquals(List.of(2.0, 0.5), documents.stream().map(Document::getSize).toList());
        assertEquals("PDF", documents.get(0).getType());
        // The file on disk must hold exactly the served bytes.
        assertArrayEquals(new byte[512], Files.readAllBytes(documents.get(1).getOriginalFile().toPath()));

        // none.pdf is never written, so the server answers 404.
        DocumentLoadingTask missing = new DocumentLoadingTask(http, origin(new LinkedHashMap<>(Map.of("9", URI.create(base + "none.pdf")))));
        missing.run();
        // HttpClient.send wraps what the body handler throws in an IOException.
        Throwable e = assertThrows(ExecutionException.class, missing::get).getCause().getCause();
        assertInstanceOf(StatusCodeUnexpectedException.class, e);
        // Compared with the message that a new 404 instance builds, which pins the code it
        // carried.
        assertEquals(new StatusCodeUnexpectedException(404).getMessage(), e.getMessage());
    }

    @Test
    void footprintIsPostedAsJson() throws Exception {
        Properties props = new Properties();
        props.setProperty("id", "abc");
        props.setProperty("arch", "amd64");
        props.setProperty("os", "Linux");
        // The footprint reads the device file; these three values are checked against the JSON
        // fields below.
        try (FileOutputStream os = new FileOutputStream(AppConstants.LORVETRO_DEVICE_PROPS_FILE)) {
            props.store(os, null);
        }
        // Set as a system property for this whole JVM; UIControllerTest sets the same key to point
        // at its own server.
        System.setProperty("footprint.url", base + "firmas/registrar");
        // T1 is the template id, and 2 is the count reported as docs_firmados.
        FootprintRecordTask task = new FootprintRecordTask("T1", 2);

        task.run();
        task.get();

        List<String> lines = Files.readAllLines(served.resolve("footprints.jsonl"));
        // The last line is taken as the record of this post.
        JsonNode origin = new ObjectMapper().readTree(lines.get(lines.size() - 1));
        assertEquals("abc", origin.get("device_id").asText());
        assertEquals("amd64", origin.get("arch").asText());
        // The os property is sent under the name so.
        assertEquals("Linux", origin.get("so").asText());
        assertEquals("T1", origin.get("transactions").get(0).get("template_id").asText());
        assertEquals(2, origin.get("transactions").get(0).get("docs_firmados").asInt());
        // The signing time is sent as a number, not as a text date.
        assertTrue(origin.get("transactions").get(0).get("fecha_firma").isNumber());
    }

    @Test
    void signedDocumentsAreUploadedWithExtrasAndHeadersAndLeaveTheList() throws Exception {
        // Bytes such as 0, 0xFF and CR LF would expose any text handling of the body, since the
        // received file must match byte for byte.
        Document first = signedDocument("up-1.pdf", "1", new byte[] {'%', 0, (byte) 0xFF, '\r', '\n', 'x'});
        Document second = signedDocument("up-2.pdf", "2", new byte[] {'y'});
        ObservableList<Document> documents = FXCollections.observableArrayList(first, second);
        DocumentDestinationConfig config = new DocumentDestinationConfig(DocumentDestinationSource.REMOTE);
        // Upload URLs are keyed by remote id, so each document goes to the URL of its own id.
        config.setRemoteUrls(Map.of("1", URI.create(base + "subir/1"), "2", URI.create(base + "subir/2")));
        config.setRemoteHeaders(HEADERS);
        config.setRemoteExtras(Map.of("estado", "firmado"));
        config.setRemoteFileFieldName("archivo");
        // The task is given the observable list itself, and that list must be empty afterwards.
        DocumentTransferTask task = new DocumentTransferTask(documents, config);

        task.run();
        task.get();

        // Read on the FX thread, after onFx has run everything the task posted.
        assertTrue(FxToolkit.onFx(documents::isEmpty));
        for (Document document : List.of(first, second)) {
            assertArrayEquals(Files.readAllBytes(document.getSignedFile().toPath()), Files.readAllBytes(served.resolve("received").resolve(document.getName())));
        }
        assertTrue(log().contains("POST /subir/2 {"), this::log);
        assertTrue(log().contains("Authorization=[Bearer prueba]"), this::log);
        // The log lists the form fields by name: the file under the configured field name archivo,
        // and the extra estado as plain text.
        assertTrue(log().contains("fields {archivo=<file up-2.pdf>, estado=firmado}"), this::log);
    }

    @Test
    void localDestinationUploadsNothing() throws Exception {
        Document document = signedDocument("local.pdf", "1", new byte[] {'z'});
        ObservableList<Document> documents = FXCollections.observableArrayList(document);
        // A LOCAL destination has no URLs, headers or field name set.
        DocumentTransferTask task = new DocumentTransferTask(documents, new DocumentDestinationConfig(DocumentDestinationSource.LOCAL));

        task.run();
        task.get();

        // The document stays in the list, and no file reaches the server.
        assertEquals(1, FxToolkit.onFx(documents::size));
        assertFalse(Files.exists(served.resolve("received").resolve("local.pdf")));
    }

    private static DocumentOriginConfig origin(LinkedHashMap<String, URI> urls) {
        DocumentOriginConfig config = new DocumentOriginConfig(DocumentOriginSource.REMOTE);
        config.setRemoteUrls(urls);
        config.setRemoteHeaders(HEADERS);
        return config;
    }

    private static Document signedDocument(String name, String remoteId, byte[] bytes) throws Exception {
        // The original in the download folder is empty. Only the signed copy, under the same name
        // in the signed folder, holds the bytes that get uploaded.
        Document document = new Document(Files.write(Path.of(AppConstants.LORVETRO_DOWNLOAD_DIR, name), new byte[0]));
        document.setRemoteId(remoteId);
        Files.write(document.getSignedFile().toPath(), bytes);
        return document;
    }

    /**
     * Rethrows unchecked, so this::log can serve as an assertion message supplier.
     */
    private String log() {
        try {
            return Files.readString(served.resolve("server.log"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
