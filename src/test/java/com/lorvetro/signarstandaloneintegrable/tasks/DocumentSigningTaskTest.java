/*
 * Signs freshly made two-page A4 PDFs with the first entry of the built-in key store, then opens
 * the results with iText to check them. Each signed file must hold exactly one signature that
 * covers the whole file and verifies. For a visible signature, the widget must also sit on the
 * chosen page and in the chosen box. A page past the end must make the task fail. UIControllerTest
 * also uses the PDF maker.
 */
package com.lorvetro.signarstandaloneintegrable.tasks;

import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.signatures.SignatureUtil;
import com.lorvetro.signarstandaloneintegrable.AppConstants;
import com.lorvetro.signarstandaloneintegrable.FxToolkit;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreSource;
import com.lorvetro.signarstandaloneintegrable.configs.SignatureConfig;
import com.lorvetro.signarstandaloneintegrable.configs.SignatureMode;
import com.lorvetro.signarstandaloneintegrable.configs.SignaturePage;
import com.lorvetro.signarstandaloneintegrable.configs.SignaturePosition;
import com.lorvetro.signarstandaloneintegrable.exceptions.PageNumberOutOfRangeException;
import com.lorvetro.signarstandaloneintegrable.models.Document;
import com.lorvetro.signarstandaloneintegrable.models.KeyStoreEntry;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class DocumentSigningTaskTest {

    private static KeyStoreEntry entry;

    @BeforeAll
    static void startToolkit() throws Exception {
        // The key store is opened once for all tests, through KeyStoreAccessTaskTest's helper and
        // the built-in store's password; every test signs with its first entry.
        FxToolkit.start();
        entry = KeyStoreAccessTaskTest.access(KeyStoreSource.BUILT_IN, KeyStoreAccessTaskTest.EXAMPLE_PASSWORD, null).get(0);
    }

    @Test
    void visibleSignatureGoesOnTheLastPageAtTheNamedPosition() throws Exception {
        SignatureConfig config = new SignatureConfig(SignatureMode.EXISTING_SHEET);
        config.setExistingSheetPage(SignaturePage.LAST);
        config.setExistingSheetPosition(SignaturePosition.BOTTOM_RIGHT);
        // $CN$ and $DATETIME$ are placeholders. The check below expects the date as two, two and
        // four digits joined by slashes, then a time of three two-digit groups.
        config.setText("Firmado por $CN$ el $DATETIME$");
        List<Document> documents = List.of(twoPagePdf("visible-a.pdf"), twoPagePdf("visible-b.pdf"));

        // The result must equal the number of documents given, here 2.
        assertEquals(2, sign(documents, config));

        String text = config.getText(entry.getSigningCertificateHolder());
        assertTrue(text.matches("Firmado por Firmante de Prueba el \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"), text);
        for (Document document : documents) {
            assertEquals(new File(AppConstants.LORVETRO_SIGNED_DIR, document.getName()), document.getSignedFile());
            try (PdfDocument pdf = new PdfDocument(new PdfReader(document.getSignedFile()))) {
                String name = verifiedSignature(pdf);
                PdfFormField field = PdfAcroForm.getAcroForm(pdf, false).getField(name);
                // LAST on a two-page file means page 2, and the box is the one SignatureConfigTest
                // expects for BOTTOM_RIGHT on A4.
                assertEquals(2, pdf.getPageNumber(field.getWidgets().get(0).getPage()));
                assertTrue(new Rectangle(320, 25, 250, 50).equalsWithEpsilon(field.getWidgets().get(0).getRectangle().toRectangle()));
            }
        }
    }

    @Test
    void invisibleSignatureSignsToo() throws Exception {
        Document document = twoPagePdf("invisible.pdf");

        // The result is not checked here; the test only needs the signed file to verify.
        sign(List.of(document), new SignatureConfig(SignatureMode.INVISIBLE));

        try (PdfDocument pdf = new PdfDocument(new PdfReader(document.getSignedFile()))) {
            verifiedSignature(pdf);
        }
    }

    @Test
    void pagePastTheEndFails() throws Exception {
        SignatureConfig config = new SignatureConfig(SignatureMode.EXISTING_SHEET);
        config.setExistingSheetPageNumber(5);
        config.setExistingSheetPosition(SignaturePosition.TOP_LEFT);

        ExecutionException e = assertThrows(ExecutionException.class, () -> sign(List.of(twoPagePdf("short.pdf")), config));
        // The task runs on this thread, so its failure comes back from get wrapped in
        // ExecutionException, with the page error as its cause.
        assertInstanceOf(PageNumberOutOfRangeException.class, e.getCause());
    }

    private static String verifiedSignature(PdfDocument pdf) throws Exception {
        SignatureUtil util = new SignatureUtil(pdf);
        // Exactly one signature is allowed. It must cover the whole file, so nothing was added
        // after signing, and it must pass iText's integrity and authenticity check.
        assertEquals(1, util.getSignatureNames().size());
        String name = util.getSignatureNames().get(0);
        assertTrue(util.signatureCoversWholeDocument(name));
        assertTrue(util.readSignatureData(name).verifySignatureIntegrityAndAuthenticity());
        return name;
    }

    private static Integer sign(List<Document> documents, SignatureConfig config) throws Exception {
        // run executes the task on the calling thread. get then returns its value at once, or
        // rethrows its failure inside ExecutionException.
        DocumentSigningTask task = new DocumentSigningTask(entry, null, documents, config);
        task.run();
        return task.get();
    }

    public static Document twoPagePdf(String name) throws Exception {
        Path path = Path.of(AppConstants.LORVETRO_DOWNLOAD_DIR, name);
        // Closing the PdfDocument finishes the file before Document reads its length for the size.
        try (PdfDocument pdf = new PdfDocument(new PdfWriter(path.toString()))) {
            pdf.addNewPage(PageSize.A4);
            pdf.addNewPage(PageSize.A4);
        }
        return new Document(path);
    }
}
