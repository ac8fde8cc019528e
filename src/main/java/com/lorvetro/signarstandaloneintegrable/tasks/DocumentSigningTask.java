/*
 * Signs each document's original PDF into its signed file with the key and chain from a
 * KeyStoreEntry, reporting progress per document and returning the number of documents. Bouncy
 * Castle is registered for the digest, and the signature itself goes through the given provider,
 * or through Bouncy Castle when none is given. Each PDF gets a detached CAdES signature over
 * SHA-256, appended to the file. When the SignatureConfig asks for a visible signature, the page,
 * rectangle and text all come from that config.
 */
package com.lorvetro.signarstandaloneintegrable.tasks;

import com.itextpdf.forms.form.element.SignatureFieldAppearance;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.IExternalDigest;
import com.itextpdf.signatures.IExternalSignature;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.PrivateKeySignature;
import com.lorvetro.signarstandaloneintegrable.configs.SignatureConfig;
import com.lorvetro.signarstandaloneintegrable.models.Document;
import com.lorvetro.signarstandaloneintegrable.models.KeyStoreEntry;

import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.List;

import javafx.concurrent.Task;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DocumentSigningTask extends Task<Integer> {

    /**
     * Attributes
     */

    private final KeyStoreEntry keyStoreEntry;
    private final List<Document> documents;
    private final SignatureConfig signatureConfig;
    private final Provider provider;

    /**
     * Constructor
     */

    public DocumentSigningTask(KeyStoreEntry keyStoreEntry, Provider provider, List<Document> documents, SignatureConfig signatureConfig) {
        this.keyStoreEntry = keyStoreEntry;
        this.provider = provider;
        this.documents = documents;
        this.signatureConfig = signatureConfig;
    }

    @Override
    protected Integer call() throws Exception {
        BouncyCastleProvider bcp = new BouncyCastleProvider();

        // addProvider does nothing when a provider of that name is already installed, so repeated
        // runs add no duplicates.
        Security.addProvider(bcp);

        // With a null provider the key is used through Bouncy Castle by name; otherwise through
        // the supplied one, such as the PKCS11 provider KeyStoreAccessTask exposes.
        String providerName = this.provider == null ? bcp.getName() : this.provider.getName();
        PrivateKey pk = this.keyStoreEntry.getPrivateKey();
        Certificate[] chain = this.keyStoreEntry.getCertificateChain();
        int size = this.documents.size();
        int i = 1;

        for (Document document : this.documents) {
            this.updateMessage(String.format("Firmando documento (%d/%d)...", i, size));

            try (
                    PdfReader pdfReader = new PdfReader(document.getOriginalFile());
                    FileOutputStream fos = new FileOutputStream(document.getSignedFile())
            ) {
                // Append mode writes the signature as an incremental update, keeping the original
                // bytes and any earlier signatures intact.
                PdfSigner pdfSigner = new PdfSigner(
                        pdfReader, fos, System.getProperty("java.io.tmpdir"),
                        new StampingProperties().useAppendMode()
                );

                if (this.signatureConfig.isVisible()) {
                    // A separate reader over the original supplies the page count and the chosen
                    // page's size for placing the field.
                    try (
                            PdfReader r = new PdfReader(document.getOriginalFile());
                            PdfDocument doc = new PdfDocument(r)
                    ) {
                        // The config receives the total page count so it can resolve its page
                        // against this document.
                        Integer pageNumber = this.signatureConfig.getPageNumber(doc.getNumberOfPages());
                        Rectangle rectangle = doc.getPage(pageNumber).getPageSize();

                        pdfSigner.setPageNumber(pageNumber);
                        pdfSigner.setPageRect(
                                this.signatureConfig.getRectangle(
                                        rectangle.getWidth(),
                                        rectangle.getHeight()
                                )
                        );
                    }

                    SignatureFieldAppearance appearance = new SignatureFieldAppearance("")
                            .setContent(this.signatureConfig.getText(this.keyStoreEntry.getSigningCertificateHolder()));

                    pdfSigner.setSignatureAppearance(appearance);
                }

                IExternalDigest digest= new BouncyCastleDigest();
                IExternalSignature signature = new PrivateKeySignature(pk, "SHA-256", providerName);

                // The null arguments leave out CRLs, OCSP and timestamping; an estimated size of 0
                // lets iText size the signature container itself.
                pdfSigner.signDetached(digest, signature, chain, null, null, null, 0, PdfSigner.CryptoStandard.CADES);
            }
            this.updateProgress(i++, size);
        }

        // Any signing failure leaves call() by exception, so a returned value means every document
        // was signed.
        return size;
    }
}
