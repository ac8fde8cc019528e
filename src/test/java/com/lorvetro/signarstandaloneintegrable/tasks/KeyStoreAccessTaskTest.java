/*
 * Opens each kind of key store through KeyStoreAccessTask: the built-in PKCS#12 file, a copy of it
 * on disk, and a PKCS#11 token that a script makes before the tests. Failures are checked through
 * their chain of causes, because get wraps whatever the task threw. A child JVM runs this class's
 * main to check that a token config whose library is absent ends in TokenNotFoundException.
 */
package com.lorvetro.signarstandaloneintegrable.tasks;

import com.lorvetro.signarstandaloneintegrable.FxToolkit;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreSource;
import com.lorvetro.signarstandaloneintegrable.models.KeyStoreEntry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class KeyStoreAccessTaskTest {

    /**
     * The password of src/main/resources/example.p12, as the README gives it.
     */
    static final String EXAMPLE_PASSWORD = "123456";
    /**
     * The PIN given to the token script, and the one that must open the token below.
     */
    private static final String TOKEN_PIN = "1234";

    @BeforeAll
    static void startToolkitAndMakeToken() throws Exception {
        FxToolkit.start();
        // The script path is relative, so the tests must run from the project folder. The script
        // gets the argument signar and TOKEN_PIN, and must exit 0 within a minute or no test here
        // runs.
        Process process = new ProcessBuilder("bash", "stubs/make-token.sh", "signar", TOKEN_PIN).inheritIO().start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    static List<KeyStoreEntry> access(KeyStoreSource source, String pin, Path path) throws Exception {
        // In these tests path is given only for REMOTE, where it names the file on disk; the other
        // sources pass null. run executes on this thread, and get rethrows a failure inside
        // ExecutionException.
        KeyStoreAccessTask task = new KeyStoreAccessTask(source, pin, path);
        task.run();
        return task.get();
    }

    @Test
    void builtInStoreOpensWithTheReadmePassword() throws Exception {
        List<KeyStoreEntry> entries = access(KeyStoreSource.BUILT_IN, EXAMPLE_PASSWORD, null);

        assertEquals(1, entries.size());
        assertEquals(1, entries.get(0).getCertificateChain().length);
        // The entry's toString must begin with the subject's distinguished name.
        assertTrue(entries.get(0).toString().startsWith("CN=Firmante de Prueba"));
    }

    @Test
    void remoteStoreOpensFromTheDownloadedFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("store.p12");
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("example.p12")) {
            // The resource is copied out, so REMOTE opens a real file on disk, as it would after a
            // download.
            Files.copy(is, file);
        }

        List<KeyStoreEntry> entries = access(KeyStoreSource.REMOTE, EXAMPLE_PASSWORD, file);

        assertEquals(1, entries.size());
        assertNotNull(entries.get(0).getPrivateKey());
    }

    @Test
    void wrongPkcs12PasswordFailsWithUnrecoverableKey() {
        ExecutionException e = assertThrows(ExecutionException.class, () -> access(KeyStoreSource.BUILT_IN, "wrong", null));

        // A wrong PKCS#12 password shows up as an IOException from loading the store, caused by
        // UnrecoverableKeyException.
        assertInstanceOf(IOException.class, e.getCause());
        assertInstanceOf(UnrecoverableKeyException.class, e.getCause().getCause());
    }

    /**
     * The wrong PIN goes first: once the token is logged in, the library keeps the login for the
     * whole JVM.
     */
    @Test
    void usbTokenRefusesAWrongPinAndOpensWithTheRightOne() throws Exception {
        ExecutionException e = assertThrows(ExecutionException.class, () -> access(KeyStoreSource.USB_TOKEN, "0000", null));
        // The cause chain must be, in order: KeyStoreException, IOException, FailedLoginException,
        // then the PKCS#11 error whose message is CKR_PIN_INCORRECT.
        assertInstanceOf(KeyStoreException.class, e.getCause());
        assertInstanceOf(IOException.class, e.getCause().getCause());
        assertInstanceOf(FailedLoginException.class, e.getCause().getCause().getCause());
        assertEquals("CKR_PIN_INCORRECT", e.getCause().getCause().getCause().getCause().getMessage());

        // A fresh task with the right PIN. getProvider must be set once a token opens.
        KeyStoreAccessTask task = new KeyStoreAccessTask(KeyStoreSource.USB_TOKEN, TOKEN_PIN, null);
        task.run();

        assertEquals(1, task.get().size());
        assertNotNull(task.getProvider());
    }

    @Test
    void tokenConfigForALibraryNotInstalledIsSkipped(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("pkcs11/linux"));
        // The library path names a file that is never created in dir, so the token library is
        // absent.
        Files.writeString(dir.resolve("pkcs11/linux/ausente.config"), "name = Ausente\nlibrary = " + dir.resolve("libausente.so") + "\n");
        // The child's home and working directory are both dir, so it runs against the folder built
        // here and not the project's. stdout is captured, and stderr goes through to the test
        // output.
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir,
                "-cp", System.getProperty("java.class.path"),
                KeyStoreAccessTaskTest.class.getName()
        ).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();

        // All of stdout is read before waitFor, so the child never blocks on a full pipe. It must
        // hold only the simple class name that main printed.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals("TokenNotFoundException", output.strip());
    }

    /**
     * Run by the test above in a folder of its own: prints how opening the token there ends.
     */
    public static void main(String[] args) throws Exception {
        FxToolkit.start();
        try {
            // If opening succeeds, nothing is printed and the comparison in the parent fails.
            access(KeyStoreSource.USB_TOKEN, TOKEN_PIN, null);
        } catch (ExecutionException e) {
            System.out.println(e.getCause().getClass().getSimpleName());
        } finally {
            // The FX toolkit started above would otherwise keep this JVM running, and the parent
            // is waiting for it to end.
            System.exit(0);
        }
    }
}
