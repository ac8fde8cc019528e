/*
 * Tests LicenseLoadingTask in two ways: whole runs from a JSON argument, and single private steps
 * called by reflection on a task whose params, data and docIds fields are set directly. The steps
 * turn the licence data into configs. They fill {{name}} placeholders from params, expand $DOC_ID$
 * into one URL per document id, read signature pages and positions as numbers or names, and spread
 * shared headers into the key store, origin and destination configs. A missing url or missing
 * placeholder value is refused with IllegalArgumentException naming the field.
 */
package com.lorvetro.signarstandaloneintegrable.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorvetro.signarstandaloneintegrable.AppConstants;
import com.lorvetro.signarstandaloneintegrable.FxToolkit;
import com.lorvetro.signarstandaloneintegrable.configs.AppConfig;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentDestinationConfig;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentDestinationSource;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentOriginConfig;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentOriginSource;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreConfig;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreSource;
import com.lorvetro.signarstandaloneintegrable.configs.SignatureConfig;
import com.lorvetro.signarstandaloneintegrable.configs.SignaturePage;
import com.lorvetro.signarstandaloneintegrable.configs.SignaturePosition;
import com.lorvetro.signarstandaloneintegrable.exceptions.LicenseException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LicenseLoadingTaskTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @BeforeAll
    static void startToolkit() throws Exception {
        FxToolkit.start();
    }

    @Test
    void licenceIsCachedPerUrlAndRefusedAtTheSignatureCheck(@TempDir Path dir) throws Exception {
        // The licence is a local file reached through a file: URI, so loading needs no server. Its
        // signature is expected not to verify, so the run should fail at validation.
        Path licence = Files.writeString(dir.resolve("licence.json"),
                "{\"signature\": \"AAAA\", \"data\": {\"template\": {\"id\": \"T\", \"expiration\": 4102444800000}}}");
        String url = licence.toUri().toString();
        // The argument has the JSON shape the program takes: a url and a params object, here
        // empty.
        LicenseLoadingTask task = new LicenseLoadingTask("{\"url\": \"%s\", \"params\": {}}".formatted(url));

        task.run();

        Throwable e = assertThrows(ExecutionException.class, task::get).getCause();
        // The failure is recognised by validateLicense appearing in its stack trace, so the
        // download and caching before it must already have succeeded.
        assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getMethodName().equals("validateLicense")), e::toString);
        // The cache file is named by the SHA-256 hex of the URL string, so each URL has its own
        // file. It holds the licence text unchanged, even though validation then failed.
        Path cached = Path.of(AppConstants.LORVETRO_LICENSE_DIR, DigestUtils.sha256Hex(url) + ".json");
        assertEquals(Files.readString(licence), Files.readString(cached));
    }

    @Test
    void argumentWithoutUrlIsRefused() {
        LicenseLoadingTask task = new LicenseLoadingTask("{\"params\": {}}");

        task.run();

        // A missing url fails the run with the same message format used for a missing placeholder
        // below.
        Throwable e = assertThrows(ExecutionException.class, task::get).getCause();
        assertInstanceOf(IllegalArgumentException.class, e);
        assertEquals("The field 'url' is required.", e.getMessage());
    }

    @Test
    void placeholdersAreFilledFromParamsAndAMissingOneIsRefused() throws Throwable {
        // {{a}} appears three times, twice in one URL and once in a header value, and every
        // occurrence must be filled. sources is a single string holding a comma list.
        String data = "{\"keyStore\": {\"sources\": \"{{s}}\", \"remoteUrl\": \"http://h/{{a}}/{{a}}\", \"remoteHeaders\": {\"H\": \"{{a}}\"}}}";

        KeyStoreConfig config = (KeyStoreConfig) invoke(task("{\"s\": \"BUILT_IN, REMOTE\", \"a\": \"X\"}", data, null), "processKeyStore");
        // "BUILT_IN, REMOTE" is split at the commas, with the spaces dropped, into enum constants
        // in their order.
        assertEquals(List.of(KeyStoreSource.BUILT_IN, KeyStoreSource.REMOTE), config.getSources());
        assertEquals(URI.create("http://h/X/X"), config.getRemoteUrl());
        assertEquals(Map.of("H", "X"), config.getRemoteHeaders());

        // s is present here but a is not, so the step must fail naming a.
        LicenseLoadingTask missing = task("{\"s\": \"REMOTE\"}", data, null);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> invoke(missing, "processKeyStore"));
        assertEquals("The field 'a' is required.", e.getMessage());
    }

    @Test
    void docIdExpandsToOneUrlPerDocumentInOrderAndNeedsDocIds() throws Throwable {
        // {{p}} is filled from params, and $DOC_ID$ from each document id.
        String data = "{\"documentsOrigin\": {\"source\": \"REMOTE\", \"remoteUrl\": \"http://h/{{p}}/$DOC_ID$\"}}";

        DocumentOriginConfig config = (DocumentOriginConfig) invoke(task("{\"p\": \"d\"}", data, List.of("2", "1")), "processDocumentOrigin");
        assertEquals(DocumentOriginSource.REMOTE, config.getSource());
        assertEquals(List.of("2", "1"), List.copyOf(config.getRemoteUrls().keySet()));
        assertEquals(URI.create("http://h/d/2"), config.getRemoteUrls().get("2"));

        // With no docIds, a $DOC_ID$ URL cannot be expanded, and the step throws LicenseException
        // rather than IllegalArgumentException.
        assertThrows(LicenseException.class, () -> invoke(task("{\"p\": \"d\"}", data, null), "processDocumentOrigin"));
    }

    @Test
    void signaturePageAndPositionAreReadAsNumbersOrNames() throws Throwable {
        // Page "3" becomes the number 3, and "10, 20,200,50" becomes four floats, with or without
        // a space after each comma.
        SignatureConfig numbers = (SignatureConfig) invoke(task("{}", signature("3", "10, 20,200,50"), null), "processSignature");
        assertEquals(3, numbers.getExistingSheetPageNumber());
        assertArrayEquals(new Float[] {10f, 20f, 200f, 50f}, numbers.getExistingSheetCoordinates());
        // The text keeps $CN$ unfilled; it is filled later, for each signer.
        assertEquals("Firmado por $CN$", numbers.getText());

        // Names are read as SignaturePage and SignaturePosition constants instead of numbers.
        SignatureConfig names = (SignatureConfig) invoke(task("{}", signature("LAST", "TOP_LEFT"), null), "processSignature");
        assertEquals(SignaturePage.LAST, names.getExistingSheetPage());
        assertEquals(SignaturePosition.TOP_LEFT, names.getExistingSheetPosition());
    }

    @Test
    void sharedHeadersReachTheThreeConfigs() throws Throwable {
        LicenseLoadingTask task = task("{\"t\": \"k\"}", "{\"sharedHeaders\": {\"Authorization\": \"Bearer {{t}}\"}}", null);
        KeyStoreConfig keyStore = new KeyStoreConfig(List.of(KeyStoreSource.REMOTE));
        // Authorization is overwritten by the shared value, and X is kept.
        keyStore.setRemoteHeaders(new HashMap<>(Map.of("Authorization", "old", "X", "1")));
        DocumentOriginConfig origin = new DocumentOriginConfig(DocumentOriginSource.REMOTE);
        DocumentDestinationConfig destination = new DocumentDestinationConfig(DocumentDestinationSource.REMOTE);
        set(task, "appConfig", new AppConfig("T", keyStore, origin, destination, new SignatureConfig(null)));

        // Shared header values get their placeholders filled too: Bearer {{t}} with t = k gives
        // Bearer k.
        invoke(task, "processSharedHeaders");

        assertEquals(Map.of("Authorization", "Bearer k", "X", "1"), keyStore.getRemoteHeaders());
        // Origin and destination had no headers set, and end up with just the shared one.
        assertEquals(Map.of("Authorization", "Bearer k"), origin.getRemoteHeaders());
        assertEquals(Map.of("Authorization", "Bearer k"), destination.getRemoteHeaders());
    }

    private static String signature(String page, String position) {
        return ("{\"signature\": {\"mode\": \"EXISTING_SHEET\", \"existingSheetPage\": \"%s\", "
                + "\"existingSheetPosition\": \"%s\", \"text\": \"Firmado por $CN$\"}}").formatted(page, position);
    }

    private LicenseLoadingTask task(String params, String data, List<String> docIds) throws Exception {
        // Built from an empty argument and then filled by reflection, so a single step can run
        // without any licence download.
        LicenseLoadingTask task = new LicenseLoadingTask("{}");
        set(task, "params", mapper.readTree(params));
        set(task, "data", mapper.readTree(data));
        set(task, "docIds", docIds);
        return task;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Fields are looked up on LicenseLoadingTask itself, so only fields declared there can be
        // set.
        Field field = LicenseLoadingTask.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Reflection wraps what the method throws in InvocationTargetException; rethrowing the cause
     * lets assertThrows see the real exception type.
     */
    private static Object invoke(LicenseLoadingTask task, String name) throws Throwable {
        Method method = LicenseLoadingTask.class.getDeclaredMethod(name);
        method.setAccessible(true);
        try {
            return method.invoke(task);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
