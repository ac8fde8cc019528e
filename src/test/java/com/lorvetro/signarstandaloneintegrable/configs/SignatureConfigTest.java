/*
 * Checks SignatureConfig on its own, with no PDF: which page numbers it accepts, which box a named
 * position gives on an A4 page, and the text it fills in from a signer's certificate.
 */
package com.lorvetro.signarstandaloneintegrable.configs;

import com.itextpdf.kernel.geom.Rectangle;
import com.lorvetro.signarstandaloneintegrable.exceptions.PageNumberOutOfRangeException;
import com.lorvetro.signarstandaloneintegrable.views.KeyStoreEntrySelectionDialogTest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SignatureConfigTest {

    @Test
    void pagePastTheEndIsRefused() {
        SignatureConfig config = new SignatureConfig(SignatureMode.EXISTING_SHEET);
        config.setExistingSheetPageNumber(3);

        // With page 3 configured, passing 3 returns 3 and passing 2 throws;
        // DocumentSigningTaskTest expects the same refusal for page 5 of a two-page file.
        assertEquals(3, config.getPageNumber(3));
        assertThrows(PageNumberOutOfRangeException.class, () -> config.getPageNumber(2));
    }

    @Test
    void namedPositionsPlaceTheBoxOnAnA4Page() {
        SignatureConfig config = new SignatureConfig(SignatureMode.EXISTING_SHEET);

        config.setExistingSheetPosition(SignaturePosition.BOTTOM_RIGHT);
        // 595 x 842 points is A4, and both expected boxes are 250 x 50 and sit 25 points from the
        // edges: 595 - 25 - 250 = 320 across; for the top, 842 - 25 - 50 = 767 up and (595 - 250)
        // / 2 = 172.5 across.
        assertTrue(new Rectangle(320, 25, 250, 50).equalsWithEpsilon(config.getRectangle(595, 842)));

        config.setExistingSheetPosition(SignaturePosition.TOP_CENTER);
        assertTrue(new Rectangle(172.5f, 767, 250, 50).equalsWithEpsilon(config.getRectangle(595, 842)));
    }

    @Test
    void textIsFilledAnewForEachSigner() throws Exception {
        SignatureConfig config = new SignatureConfig(SignatureMode.EXISTING_SHEET);
        // One config serves two signers, so each call must fill $CN$ from the holder it is given,
        // not reuse an earlier result.
        config.setText("Firmado por $CN$");

        assertEquals("Firmado por Ana", config.getText(KeyStoreEntrySelectionDialogTest.entry("Ana", -1, 60).getSigningCertificateHolder()));
        assertEquals("Firmado por Beto", config.getText(KeyStoreEntrySelectionDialogTest.entry("Beto", -1, 60).getSigningCertificateHolder()));
    }
}
