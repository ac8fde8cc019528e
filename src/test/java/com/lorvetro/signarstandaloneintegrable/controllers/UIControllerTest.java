/*
 * Drives the whole signing flow through the real UIController on a live stage, with a loopback
 * HTTP server that takes the footprint request and holds its reply until the test releases it.
 * Holding that reply keeps the flow parked in the footprint step. While it is parked, the test
 * checks that the sign button stays disabled and that a second Enter starts nothing. Dialogs are
 * answered by polling the open windows from the FX thread. The flow must end with the closing
 * alert and a signed file in the signed folder.
 */
package com.lorvetro.signarstandaloneintegrable.controllers;

import com.lorvetro.signarstandaloneintegrable.AppConstants;
import com.lorvetro.signarstandaloneintegrable.FxToolkit;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentDestinationConfig;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentDestinationSource;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreSource;
import com.lorvetro.signarstandaloneintegrable.configs.SignatureConfig;
import com.lorvetro.signarstandaloneintegrable.configs.SignatureMode;
import com.lorvetro.signarstandaloneintegrable.models.Document;
import com.lorvetro.signarstandaloneintegrable.tasks.DocumentSigningTaskTest;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The program's own chain from the PIN field: access, certificate choice, signing, footprint and
 * transfer. It ends with the closing alert, which ends the JavaFX application.
 */
class UIControllerTest {

    @Test
    void enterWhileTheFootprintIsRecordedStartsNoSecondFlow() throws Exception {
        FxToolkit.start();
        // Gives the footprint step a device id to send.
        Files.writeString(Path.of(AppConstants.LORVETRO_DEVICE_PROPS_FILE), "id=abc\n");
        Document document = DocumentSigningTaskTest.twoPagePdf("flujo.pdf");

        CountDownLatch received = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The handler counts down received as soon as a
        // request arrives, then waits up to 30 seconds for release before it answers 201 with no
        // body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        // A system property, so it points the footprint step at this server for the rest of the
        // JVM.
        System.setProperty("footprint.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/firmas/registrar");

        UIController controller = UIController.getInstance();
        // The stage and all controller setup run on the FX thread, and onFx returns only after
        // they finish, so the lookups below find the built nodes.
        Scene scene = FxToolkit.onFx(() -> {
            Stage stage = new Stage();
            controller.createAndShowUI(stage);
            controller.fillComboKeyStoreSources(List.of(KeyStoreSource.BUILT_IN));
            controller.setTemplateId("T1");
            controller.setSignatureConfig(new SignatureConfig(SignatureMode.INVISIBLE));
            controller.setDocumentDestinationConfig(new DocumentDestinationConfig(DocumentDestinationSource.LOCAL));
            controller.bindTableDocuments(new SimpleObjectProperty<>(FXCollections.observableArrayList(document)));
            controller.enablePassword();
            controller.enableSigning();
            return stage.getScene();
        });
        // Nodes are found by style class, and the button by its text.
        PasswordField field = (PasswordField) scene.lookup(".password-field");
        Button sign = (Button) scene.getRoot().lookupAll(".button").stream()
                .filter(node -> "Firmar".equals(((Button) node).getText())).findFirst().orElseThrow();

        // 123456 is the built-in store's password (KeyStoreAccessTaskTest.EXAMPLE_PASSWORD). Enter
        // in the field starts the flow, and the first dialog to answer is the certificate choice.
        FxToolkit.onFx(() -> {
            field.setText("123456");
            pressEnter(field);
            return null;
        });
        pressOkOnTheOpenDialog();
        // Once received has counted down, the flow has reached the footprint step and is blocked
        // there, so the checks below see that state.
        assertTrue(received.await(30, TimeUnit.SECONDS), "no footprint was recorded");

        assertTrue(FxToolkit.onFx(sign::isDisabled), "the sign button is enabled while the footprint is recorded");
        // Enter is pressed and the button is read within one FX call, so nothing the flow posts
        // can run between the two.
        assertTrue(FxToolkit.onFx(() -> {
            pressEnter(field);
            return sign.isDisabled();
        }), "Enter started a second flow");

        // Releasing the reply lets the flow go on to the transfer and the closing alert, whose
        // header is checked.
        release.countDown();
        assertEquals("Proceso de firma finalizado", pressOkOnTheOpenDialog());
        // Stopped only after the alert, because the handler is still answering until then.
        server.stop(0);
        assertTrue(document.getSignedFile().isFile());
    }

    private static void pressEnter(PasswordField field) {
        // The event is fired straight at the field, so neither focus nor a real keyboard is
        // needed.
        field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
    }

    /**
     * Waits for the certificate dialog or an alert, presses its OK and returns its header.
     */
    private static String pressOkOnTheOpenDialog() throws Exception {
        // Polls up to 300 times, 100 ms apart, about 30 seconds in all. Each pass reads
        // Window.getWindows on the FX thread and clicks OK on the first showing window whose root
        // is a DialogPane.
        for (int i = 0; i < 300; i++) {
            String header = FxToolkit.onFx(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                        ((Button) pane.lookupButton(ButtonType.OK)).fire();
                        return String.valueOf(pane.getHeaderText());
                    }
                }
                return null;
            });
            if (header != null)
                return header;
            Thread.sleep(100);
        }
        // fail is generic and always throws, so it can stand as the return value.
        return fail("no dialog showed up");
    }
}
