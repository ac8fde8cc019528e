/*
 * Runs Launcher in a child JVM whose user.home is a temporary folder, and checks what a start with
 * no argument leaves there: four folders under .signarint and a device.properties file. Each start
 * must close on its own, with status 0, within a minute, even when the log folder cannot be made.
 */
package com.lorvetro.signarstandaloneintegrable;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LauncherTest {

    @TempDir
    Path home;

    @Test
    void startWithoutArgumentMakesTheFoldersAndClosesKeepingTheDeviceId() throws Exception {
        // The first start's id is compared with the id after a second start in the same home, so
        // the id must be kept across starts.
        String first = startAndReadDeviceId();

        // The id must be exactly 64 lowercase hex digits.
        assertTrue(first.matches("[0-9a-f]{64}"), first);
        for (String dir : new String[] {"license", "download", "signed", "log"}) {
            assertTrue(Files.isDirectory(home.resolve(".signarint").resolve(dir)), dir);
        }
        assertEquals(first, startAndReadDeviceId());
    }

    @Test
    void startStillClosesWhenTheLogFileCannotBeOpened() throws Exception {
        Files.createDirectories(home.resolve(".signarint"));
        // A plain file sits where the log folder belongs, so that folder cannot be created and no
        // log file can be opened in it.
        Files.createFile(home.resolve(".signarint/log"));

        startWithoutArgument();
    }

    private String startAndReadDeviceId() throws Exception {
        startWithoutArgument();

        Properties props = new Properties();
        try (FileInputStream is = new FileInputStream(home.resolve(".signarint/device.properties").toFile())) {
            props.load(is);
        }
        assertEquals(System.getProperty("os.name"), props.getProperty("os"));
        return props.getProperty("id");
    }

    private void startWithoutArgument() throws Exception {
        // Uses the running JDK's java and class path; inheritIO shows the child's output in the
        // test's own output.
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName()
        ).inheritIO().start();

        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the program did not close by itself");
        assertEquals(0, process.exitValue());
    }
}
