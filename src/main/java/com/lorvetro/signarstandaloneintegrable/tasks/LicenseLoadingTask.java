/*
 * Turns a JSON argument string into an AppConfig. It reads params and a license URL, then fetches
 * the license or reuses a cached copy. It checks the RSA signature over the license's data object
 * and the expiration, and only then builds each configuration section from data. Strings in data
 * may hold {{name}} placeholders, which getParsedString fills from params. For that reason params
 * must be set before any process method runs, and docIds must be filled before the origin and
 * destination sections are built. appConfig has to exist before processSharedHeaders, so that call
 * comes after construction.
 */
package com.lorvetro.signarstandaloneintegrable.tasks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorvetro.signarstandaloneintegrable.AppConstants;
import com.lorvetro.signarstandaloneintegrable.configs.AppConfig;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentDestinationConfig;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentDestinationSource;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentOriginConfig;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentOriginSource;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreConfig;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreSource;
import com.lorvetro.signarstandaloneintegrable.configs.SignatureConfig;
import com.lorvetro.signarstandaloneintegrable.configs.SignatureMode;
import com.lorvetro.signarstandaloneintegrable.configs.SignaturePage;
import com.lorvetro.signarstandaloneintegrable.configs.SignaturePosition;
import com.lorvetro.signarstandaloneintegrable.exceptions.LicenseException;
import com.lorvetro.signarstandaloneintegrable.utils.JsonNodeUtils;
import com.lorvetro.signarstandaloneintegrable.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

import static com.lorvetro.signarstandaloneintegrable.utils.JsonNodeUtils.getArray;
import static com.lorvetro.signarstandaloneintegrable.utils.JsonNodeUtils.getLong;
import static com.lorvetro.signarstandaloneintegrable.utils.JsonNodeUtils.getObject;
import static com.lorvetro.signarstandaloneintegrable.utils.JsonNodeUtils.getString;
import static org.apache.commons.lang3.StringUtils.deleteWhitespace;

public class LicenseLoadingTask extends Task<AppConfig> {

    private final String args;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Matches {{name}} with the word characters inside as group 1, so "{{token}}" yields "token";
     * "{{}}" also matches with an empty name.
     */
    private final Pattern patternOfVariable = Pattern.compile("\\{\\{(\\w*)\\}\\}");
    /**
     * Source of placeholder values and of the optional docIds array.
     */
    private JsonNode params;
    /**
     * The license's data object; its JSON text is what the signature covers, and every
     * configuration section is read from it.
     */
    private JsonNode data;
    /**
     * Null when params has no docIds.
     */
    private List<String> docIds;
    private AppConfig appConfig;

    public LicenseLoadingTask(String jsonString) {
        this.args = jsonString;
    }

    @Override
    protected AppConfig call() throws Exception {
        // This local shadows the args field, which holds the raw JSON text.
        JsonNode args = objectMapper.readTree(this.args);
        params = getObject("params", args, false);

        updateMessage("Obteniendo licencia...");
        JsonNode license = getLicense(getString("url", args, false));
        updateMessage("Validando licencia...");
        data = getObject("data", license, false);
        // Runs before any process method, so no configuration is built from a license that failed
        // the signature or expiration check.
        validateLicense(getString("signature", license, false));
        updateMessage("Procesando configuración...");
        JsonNode docIds = getArray("docIds", params, true);

        if (docIds != null) {
            // Converts the JSON array into a List of strings, keeping its order.
            this.docIds = objectMapper.convertValue(docIds, new TypeReference<>(){});
        }

        // Arguments are evaluated left to right, so the sections are processed in the order
        // listed. Any exception stops the build before appConfig is assigned.
        appConfig = new AppConfig(
                // Template
                processTemplateId(),
                // Key store
                processKeyStore(),
                // Documents origin
                processDocumentOrigin(),
                // Documents destination
                processDocumentDestination(),
                // Signature
                processSignature()
        );

        // Shared headers
        processSharedHeaders();

        // Reached only after the shared headers, if present, have been set on appConfig.
        return appConfig;
    }

    /**
     * Caches each license under the SHA-256 hex of its URL, so the file is named with 64 hex
     * characters plus ".json". Once that file exists it is read as is and never downloaded again
     * for the same URL.
     */
    private JsonNode getLicense(String url) throws Exception {
        String digest = DigestUtils.sha256Hex(url);
        Path path = Path.of(AppConstants.LORVETRO_LICENSE_DIR, digest + ".json");

        // Si no existe se descarga.
        if (Files.notExists(path)) {
            try (
                InputStream is = new URI(url).toURL().openStream();
                ReadableByteChannel rbc = Channels.newChannel(is);
                FileOutputStream fos = new FileOutputStream(Files.createFile(path).toString());
                FileChannel fc = fos.getChannel()) {
                // Asks for up to Long.MAX_VALUE bytes starting at position 0, so the whole
                // blocking stream is copied into the new file.
                fc.transferFrom(rbc, 0, Long.MAX_VALUE);
            }
        }

        LogUtils.info("License digest: %s".formatted(digest));
        return objectMapper.readTree(path.toFile());
    }

    /**
     * Reads the expiration before checking the signature, then verifies data against the bundled
     * key.pub resource. That resource is decoded from base64 as an X.509-encoded RSA public key.
     */
    private void validateLicense(String signature) throws Exception {
        JsonNode template = getObject("template", data, false);
        Long expiration = getLong("expiration", template, false);

        try (
                InputStream is = LicenseLoadingTask.class.getClassLoader().getResourceAsStream("key.pub");
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr)
        ){
            String publicKeyString = br.lines().collect(Collectors.joining("\n"));
            byte[] bytes = Base64.getDecoder().decode(publicKeyString);

            X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(bytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpecX509);

            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(publicKey);
            // The signed bytes are the text data.toString() produces. The license must therefore
            // have been signed over exactly that serialization, and any change in key order or
            // formatting inside data makes verification fail.
            s.update(data.toString().getBytes());

            if (!s.verify(Base64.getDecoder().decode(signature))) {
                throw new LicenseException("The license file is invalid (1).");
            }
        } catch (LicenseException licenseException) {
            // Rethrown unchanged ahead of the wider catch, so the invalid-signature message is not
            // wrapped in the integrity error.
            throw licenseException;
        } catch (IOException | GeneralSecurityException e) {
            throw new LicenseException("The license file integrity could not be verified.", e);
        }

        // Si está vencida, no usar.
        Long now = System.currentTimeMillis();
        // Expiration is compared with epoch milliseconds. With an expiration of 1000, a now of
        // 1000 still passes and 1001 fails.
        if (now > expiration) {
            throw new LicenseException("The license file is invalid (2).");
        }
    }

    private String processTemplateId() {
        return getString("id", getObject("template", data, false), false);
    }

    /**
     * The sources value is one comma-separated string. It is placeholder-expanded and stripped of
     * whitespace, so " REMOTE , REMOTE " becomes two REMOTE entries. Any unknown name makes
     * valueOf throw IllegalArgumentException.
     */
    private KeyStoreConfig processKeyStore() throws Exception {
        JsonNode keyStore = getObject("keyStore", data, false);
        String sources = getParsedString(getString("sources", keyStore, false));
        List<KeyStoreSource> keyStoreSources = Stream.of(deleteWhitespace(sources).split(",")).map(KeyStoreSource::valueOf).toList();

        // A value of only commas, such as ",,", splits into zero elements because String.split
        // drops trailing empty strings, and it is caught here.
        if (keyStoreSources.isEmpty()) {
            throw new LicenseException("At least one element was expected in the 'sources' array of the 'keyStore' object.");
        }

        KeyStoreConfig config = new KeyStoreConfig(keyStoreSources);

        // remoteUrl is read only when REMOTE is listed. Its placeholders are expanded before it is
        // parsed as a URI.
        if (keyStoreSources.contains(KeyStoreSource.REMOTE)) {
            String remoteUrl = getString("remoteUrl", keyStore, false);
            config.setRemoteUrl(new URI(getParsedString(remoteUrl)));

            JsonNode remoteHeaders = getObject("remoteHeaders", keyStore, true);
            if (remoteHeaders != null) {
                config.setRemoteHeaders(
                        getParsedMap(remoteHeaders)
                );
            }
        }

        return config;
    }

    /**
     * When the source is REMOTE, it builds one URL per document id. For example, "/docs/$DOC_ID$"
     * with docIds ["7","9"] maps "7" to "/docs/7" and "9" to "/docs/9", in docIds order. Duplicate
     * ids collapse into one entry. A URL without $DOC_ID$ becomes a single entry keyed "N/A", and
     * docIds is not needed then.
     */
    private DocumentOriginConfig processDocumentOrigin() throws Exception {
        JsonNode documentsOrigin = getObject("documentsOrigin", data, false);
        String source = getParsedString(getString("source", documentsOrigin, false));
        DocumentOriginSource sourceValue = DocumentOriginSource.valueOf(deleteWhitespace(source));
        DocumentOriginConfig config = new DocumentOriginConfig(sourceValue);
        
        if (sourceValue == DocumentOriginSource.REMOTE) {
            String remoteUrl = getParsedString(getString("remoteUrl", documentsOrigin, false));
            LinkedHashMap<String, URI> remoteUrls = new LinkedHashMap<>();

            if (remoteUrl.contains("$DOC_ID$")) {
                if (docIds == null || docIds.isEmpty()) {
                    throw new LicenseException("A value was expected for the 'docIds' array.");
                }

                for (String id : docIds) {
                    // The ids are inserted as given; placeholder expansion has already run on the
                    // URL template.
                    remoteUrls.put(id, new URI(remoteUrl.replace("$DOC_ID$", id)));
                }
            } else {
                remoteUrls.put("N/A", new URI(remoteUrl));
            }

            config.setRemoteUrls(remoteUrls);

            JsonNode remoteHeaders = getObject("remoteHeaders", documentsOrigin, true);
            if (remoteHeaders != null) {
                config.setRemoteHeaders(
                        getParsedMap(remoteHeaders)
                );
            }
        }

        return config;
    }

    /**
     * Mirrors processDocumentOrigin for the URLs and headers. For REMOTE it also reads optional
     * extras and an optional file field name, each expanded from params when present.
     */
    private DocumentDestinationConfig processDocumentDestination() throws Exception {
        JsonNode documentsDestination = getObject("documentsDestination", data, false);
        String source = getParsedString(getString("source", documentsDestination, false));
        DocumentDestinationSource sourceValue = DocumentDestinationSource.valueOf(deleteWhitespace(source));
        DocumentDestinationConfig config = new DocumentDestinationConfig(sourceValue);

        if (sourceValue == DocumentDestinationSource.REMOTE) {
            String remoteUrl = getParsedString(getString("remoteUrl", documentsDestination, false));
            LinkedHashMap<String, URI> remoteUrls = new LinkedHashMap<>();

            if (remoteUrl.contains("$DOC_ID$")) {
                if (docIds == null || docIds.isEmpty()) {
                    throw new LicenseException("A value was expected for the 'docIds' array.");
                }

                for (String id : docIds) {
                    remoteUrls.put(id, new URI(remoteUrl.replace("$DOC_ID$", id)));
                }
            } else {
                remoteUrls.put("N/A", new URI(remoteUrl));
            }

            config.setRemoteUrls(remoteUrls);

            JsonNode remoteHeaders = getObject("remoteHeaders", documentsDestination, true);
            if (remoteHeaders != null) {
                config.setRemoteHeaders(
                        getParsedMap(remoteHeaders)
                );
            }

            JsonNode remoteExtras = getObject("remoteExtras", documentsDestination, true);
            if (remoteExtras != null) {
                config.setRemoteExtras(
                        getParsedMap(remoteExtras)
                );
            }

            // Optional field, so a missing name leaves the config's own value untouched.
            String remoteFileFieldName = getString("remoteFileFieldName", documentsDestination, true);
            if (remoteFileFieldName != null) {
                config.setRemoteFileFieldName(getParsedString(remoteFileFieldName));
            }
        }

        return config;
    }

    /**
     * Only EXISTING_SHEET mode reads page, position and text; any other mode returns a config
     * holding just the mode.
     */
    private SignatureConfig processSignature() {
        JsonNode signature = getObject("signature", data, false);
        String mode = getParsedString(getString("mode", signature, false));
        SignatureMode modeValue = SignatureMode.valueOf(deleteWhitespace(mode));
        SignatureConfig config = new SignatureConfig(modeValue);

        if (modeValue == SignatureMode.EXISTING_SHEET) {
            String existingSheetPage = deleteWhitespace(getParsedString(getString("existingSheetPage", signature, false)));
            // A purely numeric page such as "3" becomes page number 3. Anything else must name a
            // SignaturePage constant, and an empty string is not numeric, so it goes to valueOf.
            if (StringUtils.isNumeric(existingSheetPage)) {
                config.setExistingSheetPageNumber(Integer.valueOf(existingSheetPage));
            } else {
                config.setExistingSheetPage(SignaturePage.valueOf(existingSheetPage));
            }

            String existingSheetPosition = deleteWhitespace(getParsedString(getString("existingSheetPosition", signature, false)));
            String[] existingSheetPositionSplit = existingSheetPosition.split(",");
            // A position with a comma is read as coordinates, so "10, 20" becomes "10,20" and then
            // [10.0, 20.0]. Without a comma it must name a SignaturePosition constant.
            if (existingSheetPositionSplit.length > 1) {
                config.setExistingSheetCoordinates(Stream.of(existingSheetPositionSplit).map(Float::valueOf).toArray(Float[]::new));
            } else {
                config.setExistingSheetPosition(SignaturePosition.valueOf(existingSheetPosition));
            }

            config.setText(getParsedString(getString("text", signature, false)));
        }

        return config;
    }

    /**
     * sharedHeaders is optional, and without it appConfig keeps whatever shared headers it was
     * constructed with.
     */
    private void processSharedHeaders() {
        JsonNode sharedHeaders = getObject("sharedHeaders", data, true);
        if (sharedHeaders == null) {
            return;
        }
        
        appConfig.setSharedHeaders(
                getParsedMap(sharedHeaders)
        );
    }

    /**
     * Converts a JSON object to a String map and expands placeholders in the values only, not the
     * keys. The result is a HashMap, so the original key order is not kept.
     */
    private Map<String, String> getParsedMap(JsonNode node) {
        Map<String, String> map = objectMapper.convertValue(
                node,
                new TypeReference<>() {}
        );
        HashMap<String, String> parsedMap = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            parsedMap.put(
                    entry.getKey(),
                    getParsedString(entry.getValue()));
        }

        return parsedMap;
    }

    /**
     * Each match is replaced everywhere in the string with the params value of the same name. For
     * example, "Bearer {{token}}" with params {"token":"abc"} gives "Bearer abc". Matching runs
     * over the original value, so text that comes from params is not searched for further
     * placeholders.
     */
    private String getParsedString(String value) {
        Matcher matcher = patternOfVariable.matcher(value);
        String parsedString = value;

        while (matcher.find()) {
            parsedString = parsedString.replace(matcher.group(0), JsonNodeUtils.getString(matcher.group(1), params, false));
        }

        return parsedString;
    }
}
