/*
 * Opens a key store from one of three sources and returns an entry for every alias that holds a
 * private key, each paired with its certificate chain. call() gets the store from getKeyStore(),
 * walks its aliases, skips non-key entries and unlocks each key with the PIN. For a USB token,
 * getKeyStore tries the .config files under pkcs11/<os> for the running OS, or all three OS
 * folders when the OS is unrecognized, building a SunPKCS11 provider per config until one yields a
 * key store. That provider is kept for getProvider() and stays null for the other sources, which
 * DocumentSigningTask treats as Bouncy Castle. REMOTE reads a PKCS12 file from the download path
 * and BUILT_IN a bundled PKCS12 resource, both unlocked with the same PIN.
 */
package com.lorvetro.signarstandaloneintegrable.tasks;

import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreSource;
import com.lorvetro.signarstandaloneintegrable.exceptions.TokenNotFoundException;
import com.lorvetro.signarstandaloneintegrable.models.KeyStoreEntry;
import com.lorvetro.signarstandaloneintegrable.utils.LogUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang3.SystemUtils;

public class KeyStoreAccessTask extends Task<List<KeyStoreEntry>> {

    /**
     * Attributes
     */

    private final KeyStoreSource source;
    /**
     * The one PIN serves as token login answer, key store password and per-key password.
     */
    private final char[] pin;
    private final Path downloadPath;

    /**
     * Set only when a token key store loads; meaningful through getProvider once the task has
     * succeeded.
     */
    private Provider provider;

    /**
     * Constructor
     */

    public KeyStoreAccessTask(KeyStoreSource source, String pin, Path downloadPath) {
        this.source = source;
        this.pin = pin.toCharArray();
        this.downloadPath = downloadPath;
    }

    /**
     * Getters
     */

    public Provider getProvider() {
        return this.provider;
    }

    @Override
    protected List<KeyStoreEntry> call() throws Exception {
        this.updateMessage("Accediendo al almac\u00e9n de claves...");

        KeyStore keyStore = this.getKeyStore();

        this.updateMessage("Obteniendo certificados...");

        List<KeyStoreEntry> keyStoreEntries = new ArrayList<>();
        // The same PIN is offered for every private key entry.
        KeyStore.PasswordProtection param = new KeyStore.PasswordProtection(this.pin);

        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();

            LogUtils.info("Alias found: " + alias);

            // Aliases holding only certificates or secret keys are skipped.
            if (!keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                continue;
            }

            LogUtils.info("Contains private key");

            keyStoreEntries.add(
                    new KeyStoreEntry(
                            ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, param)).getPrivateKey(),
                            keyStore.getCertificateChain(alias)
                    )
            );
        }
        // Clears the password held by the protection object once all keys have been read.
        param.destroy();

        return keyStoreEntries;
    }

    private KeyStore getKeyStore() throws Exception {
        LogUtils.info("Selected key store source: " + this.source);

        switch (this.source) {
            case USB_TOKEN -> {
                // The handler answers only a PasswordCallback in the first slot, with the PIN; any
                // other callbacks are left unanswered.
                KeyStore.CallbackHandlerProtection callbackHandlerProtection = new KeyStore.CallbackHandlerProtection(
                        new CallbackHandler() {
                            @Override
                            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                                if (callbacks.length > 0 && callbacks[0] instanceof PasswordCallback) {
                                    ((PasswordCallback) callbacks[0]).setPassword(pin);
                                }
                            }
                        }
                );
                // This list of all three folders remains when the OS matches none of the checks
                // below.
                List<String> osList = List.of("windows", "linux", "mac");

                if (SystemUtils.IS_OS_WINDOWS) {
                    osList = List.of("windows");
                } else if (SystemUtils.IS_OS_LINUX) {
                    osList = List.of("linux");
                } else if (SystemUtils.IS_OS_MAC) {
                    osList = List.of("mac");
                }

                LogUtils.info("OS: " + osList.stream().collect(Collectors.joining(", ")));

                // Folders are tried in list order, and the first config that loads a key store
                // ends the search.
                for (String os : osList) {
                    try (
                            Stream<Path> paths = Files.list(Path.of("pkcs11", os))
                                    .filter((Path p) -> p.toString().endsWith(".config"))
                    ) {
                        // toList materializes the filtered listing; the try block closes the
                        // directory stream afterwards.
                        for (Path filePath : paths.toList()) {
                            // Each config creates a new provider; it is registered only after its
                            // key store loads. A config whose library is not installed here is
                            // skipped like an absent token.
                            Provider p;

                            try {
                                p = Security.getProvider("SunPKCS11").configure(filePath.toString());
                            } catch (ProviderException e) {
                                continue;
                            }

                            try {
                                KeyStore ks = KeyStore.Builder
                                        .newInstance("PKCS11", p, callbackHandlerProtection)
                                        .getKeyStore();

                                Security.addProvider(p);

                                // Kept so signing can use the token's key through this same
                                // provider.
                                this.provider = p;

                                LogUtils.info("PKCS11 provider found: " + this.provider.getName());

                                return ks;
                            } catch (Exception e) {
                                Throwable cause = e.getCause();

                                // Only a KeyStoreException wrapping another KeyStoreException with
                                // the exact message PKCS11 not found counts as an absent token;
                                // every other failure ends the search and fails the task.
                                if (e instanceof KeyStoreException && cause != null &&
                                        cause instanceof KeyStoreException && cause.getMessage().equals("PKCS11 not found")
                                ) {
                                    continue;
                                }

                                throw e;
                            }
                        }
                    }
                }

                // Reached only when every config is skipped or fails with "PKCS11 not found", or no
                // config file exists.
                throw new TokenNotFoundException();
            }
            case REMOTE -> {
                // The downloaded file is read as PKCS12 and its stream is closed once loading
                // finishes.
                KeyStore ks = KeyStore.getInstance("PKCS12");

                try (FileInputStream is = new FileInputStream(this.downloadPath.toString())) {
                    ks.load(is, this.pin);

                    return ks;
                }
            }
            case BUILT_IN -> {
                KeyStore ks = KeyStore.getInstance("PKCS12");

                // The bundled example.p12 is read from the classpath and unlocked with the same
                // PIN.
                try (InputStream is = getClass().getClassLoader().getResourceAsStream("example.p12")) {
                    ks.load(is, this.pin);

                    return ks;
                }
            }
            default -> {
                return null;
            }
        }
    }
}
