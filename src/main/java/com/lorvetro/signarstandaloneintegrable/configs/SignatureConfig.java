package com.lorvetro.signarstandaloneintegrable.configs;

import com.itextpdf.kernel.geom.Rectangle;
import com.lorvetro.signarstandaloneintegrable.exceptions.PageNumberOutOfRangeException;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * This describes whether a signature is shown and where. An explicit page number takes priority
 * over FIRST or LAST, and explicit coordinates take priority over a named position.
 */
public class SignatureConfig
{
    /**
     * Sizes and margins are in PDF user units, and the origin is the bottom-left corner of the
     * page.
     */
    private static final float RECTANGLE_WIDTH = 250;
    private static final float RECTANGLE_HEIGHT = 50;
    private static final float RECTANGLE_MARGIN = 25;

    private static final String TEXT_CN_FLAG = "$CN$";
    private static final String TEXT_DATETIME_FLAG = "$DATETIME$";

    private final SignatureMode mode;
    private Integer existingSheetPageNumber;
    private SignaturePage existingSheetPage;
    private Float[] existingSheetCoordinates;
    private SignaturePosition existingSheetPosition;
    private String text;

    public SignatureConfig (SignatureMode mode)
    {
        this.mode = mode;
    }

    public SignatureMode getMode ()
    {
        return mode;
    }

    public Integer getExistingSheetPageNumber ()
    {
        return existingSheetPageNumber;
    }

    public void setExistingSheetPageNumber (Integer existingSheetPageNumber)
    {
        this.existingSheetPageNumber = existingSheetPageNumber;
    }

    public SignaturePage getExistingSheetPage ()
    {
        return existingSheetPage;
    }

    public void setExistingSheetPage (SignaturePage existingSheetPage)
    {
        this.existingSheetPage = existingSheetPage;
    }

    public Float[] getExistingSheetCoordinates ()
    {
        return existingSheetCoordinates;
    }

    public void setExistingSheetCoordinates (Float[] existingSheetCoordinates)
    {
        this.existingSheetCoordinates = existingSheetCoordinates;
    }

    public SignaturePosition getExistingSheetPosition ()
    {
        return existingSheetPosition;
    }

    public void setExistingSheetPosition (SignaturePosition existingSheetPosition)
    {
        this.existingSheetPosition = existingSheetPosition;
    }

    public String getText ()
    {
        return text;
    }

    public void setText (String text)
    {
        this.text = text;
    }

    /**
     * Verifica si la firma debe ser visible o invisible, dependiendo del modo.
     *
     *@return el boolean que indica si la firma debe ser visible
     */
    public boolean isVisible ()
    {
        return mode != SignatureMode.INVISIBLE;
    }

    /**
     * Retorna el número de página donde será insertada la firma.
     *
     *@param numberOfPages el número total de páginas
     *
     *@return el número de página donde será insertada la firma
     *@throws PageNumberOutOfRangeException si el número de página no se encuentre dentro de los límites del documento
     */
    public Integer getPageNumber (final int numberOfPages) throws PageNumberOutOfRangeException
    {
        if (existingSheetPageNumber != null)
        {
            // Pages are 1-based, so with 10 pages only 1 to 10 is accepted.
            if (existingSheetPageNumber < 1 || existingSheetPageNumber > numberOfPages)
                throw new PageNumberOutOfRangeException(existingSheetPageNumber, numberOfPages);

            return existingSheetPageNumber;
        }

        if (existingSheetPage != null)
            switch (existingSheetPage)
            {
                case FIRST:
                    return 1;
                case LAST:
                    return numberOfPages;
            }

        // This is reached when neither a page number nor a page is configured.
        throw new UnsupportedOperationException();
    }

    /**
     * Retorna la posición y tamaño del rectángulo de la firma.
     *
     *@param pageWidth el ancho de la página donde será insertada la firma
     *@param pageHeight el alto de la página donde será insertada la firma
     *
     *@return la posición y tamaño del rectángulo de la firma
     */
    public Rectangle getRectangle (final float pageWidth, final float pageHeight)
    {
        // The four values are passed in order to the Rectangle constructor as x, y, width and
        // height, and the array needs at least four elements.
        if (existingSheetCoordinates != null)
            return new Rectangle(existingSheetCoordinates[0], existingSheetCoordinates[1], existingSheetCoordinates[2], existingSheetCoordinates[3]);

        Rectangle rectangle = new Rectangle(0, 0, RECTANGLE_WIDTH, RECTANGLE_HEIGHT);

        // A null position here throws NullPointerException when there are no coordinates. The
        // rectangle is always 250 by 50.
        switch (existingSheetPosition)
        {
            case TOP_LEFT:
                rectangle.setX(RECTANGLE_MARGIN);
                // For an A4 page of 595 by 842, top rows get y = 842 - 25 - 50 = 767.
                rectangle.setY(pageHeight - RECTANGLE_MARGIN - RECTANGLE_HEIGHT);
                break;
            case TOP_CENTER:
                // Centred columns get x = (595 - 250) / 2 = 172.5 on A4. If the page is narrower
                // than 250 the value is negative.
                rectangle.setX((pageWidth - RECTANGLE_WIDTH) / 2);
                rectangle.setY(pageHeight - RECTANGLE_MARGIN - RECTANGLE_HEIGHT);
                break;
            case TOP_RIGHT:
                rectangle.setX(pageWidth - RECTANGLE_MARGIN - RECTANGLE_WIDTH);
                rectangle.setY(pageHeight - RECTANGLE_MARGIN - RECTANGLE_HEIGHT);
                break;
            case CENTER_LEFT:
                rectangle.setX(RECTANGLE_MARGIN);
                rectangle.setY((pageHeight - RECTANGLE_HEIGHT) / 2);
                break;
            case CENTER_CENTER:
                rectangle.setX((pageWidth - RECTANGLE_WIDTH) / 2);
                rectangle.setY((pageHeight - RECTANGLE_HEIGHT) / 2);
                break;
            case CENTER_RIGHT:
                rectangle.setX(pageWidth - RECTANGLE_MARGIN - RECTANGLE_WIDTH);
                rectangle.setY((pageHeight - RECTANGLE_HEIGHT) / 2);
                break;
            case BOTTOM_LEFT:
                rectangle.setX(RECTANGLE_MARGIN);
                rectangle.setY(RECTANGLE_MARGIN);
                break;
            case BOTTOM_CENTER:
                rectangle.setX((pageWidth - RECTANGLE_WIDTH) / 2);
                rectangle.setY(RECTANGLE_MARGIN);
                break;
            case BOTTOM_RIGHT:
                rectangle.setX(pageWidth - RECTANGLE_MARGIN - RECTANGLE_WIDTH);
                rectangle.setY(RECTANGLE_MARGIN);
                break;
        }

        return rectangle;
    }

    /**
     * Retorna el texto de la firma.
     *
     *@param signingCertificateHolder el certificado utilizado para firmar el documento
     *
     *@return el texto de la firma
     */
    public String getText (final JcaX509CertificateHolder signingCertificateHolder)
    {
        // The placeholders are replaced in a copy, so the stored template serves every call. It
        // uses the first CN of the subject and fails if there is none.
        String text = this.text;

        if (text.contains(TEXT_CN_FLAG))
            text = text.replace(TEXT_CN_FLAG, IETFUtils.valueToString(signingCertificateHolder.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));

        if (text.contains(TEXT_DATETIME_FLAG))
            text = text.replace(TEXT_DATETIME_FLAG, OffsetDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));

        return text;
    }
}
