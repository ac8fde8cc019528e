/*
 * Tests that the key store entry selection dialog keeps itself open on OK for an expired
 * certificate, showing text containing "vencido", and that it closes and returns a valid entry
 * after warning that it is near its end. Each test builds a self-signed certificate off the FX
 * thread, then creates, shows and operates the dialog inside FxToolkit.onFx. The toolkit is
 * started once before any test runs.
 */
package com.lorvetro.signarstandaloneintegrable.views;

import com.lorvetro.signarstandaloneintegrable.FxToolkit;
import com.lorvetro.signarstandaloneintegrable.models.KeyStoreEntry;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class KeyStoreEntrySelectionDialogTest {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to turn day offsets into certificate
     * dates.
     */
    private static final long DAY = 86400000L;

    @BeforeAll
    static void startToolkit() throws Exception {
        FxToolkit.start();
    }

    @Test
    void okOnAnExpiredCertificateKeepsTheDialogOpen() throws Exception {
        // Valid from ten days ago until yesterday, so the certificate has already ended.
        KeyStoreEntry expired = entry("Prueba", -10, -1);

        FxToolkit.onFx(() -> {
            KeyStoreEntrySelectionDialog dialog = new KeyStoreEntrySelectionDialog(List.of(expired));
            dialog.show();
            ok(dialog);

            assertTrue(dialog.isShowing());
            assertTrue(info(dialog).getText().contains("vencido"), info(dialog).getText());
            ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).fire();
            // Cancel after the refused OK leaves no selection behind.
            assertNull(dialog.getResult());
            return null;
        });
    }

    @Test
    void okOnAValidCertificateReturnsItAndWarnsNearItsEnd() throws Exception {
        // Valid from yesterday until ten days from now, so the warning text is already set when
        // the dialog is shown, before OK is pressed.
        KeyStoreEntry expiring = entry("Prueba", -1, 10);

        FxToolkit.onFx(() -> {
            KeyStoreEntrySelectionDialog dialog = new KeyStoreEntrySelectionDialog(List.of(expiring));
            dialog.show();
            assertEquals("El certificado seleccionado est\u00e1 por vencer", info(dialog).getText());
            ok(dialog);

            assertFalse(dialog.isShowing());
            assertSame(expiring, dialog.getResult());
            return null;
        });
    }

    private static void ok(KeyStoreEntrySelectionDialog dialog) {
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).fire();
    }

    private static Label info(KeyStoreEntrySelectionDialog dialog) {
        // The info label is taken as the third child of the content VBox, so reordering the
        // dialog's layout breaks this cast.
        return (Label) ((VBox) dialog.getDialogPane().getContent()).getChildren().get(2);
    }

    /**
     * A self-signed certificate for the common name, valid from and to the given number of days
     * from now.
     */
    public static KeyStoreEntry entry(String commonName, int fromDays, int toDays) throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=" + commonName);
        long now = System.currentTimeMillis();
        // The long DAY promotes fromDays × DAY to long, so -10 gives now minus 864,000,000 ms.
        // Subject and issuer are the same name, and the certificate is signed with its own key.
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now + fromDays * DAY), new Date(now + toDays * DAY), name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        return new KeyStoreEntry(keyPair.getPrivate(), new Certificate[] {certificate});
    }
}
