package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFError;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

/**
 * A stamp: its look is a form object of the document (a signature drawn by hand, a picture).
 */
public class StampAnnotation extends MarkupAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        return new PDAnnotationRubberStamp();
    }

    /**
     * Shows the form object with the given id as the stamp's appearance.
     */
    public final void setStampObject(int objectNumber, int generation) throws PDFError {
        COSBase obj = document.object(objectNumber, generation);
        if (!(obj instanceof COSStream))
            throw new PDFError(PDFError.PDF_ERR_NOT_FOUND);
        PDAppearanceDictionary ap = new PDAppearanceDictionary();
        ap.setNormalAppearance(new PDAppearanceStream((COSStream) obj));
        annotation.setAppearance(ap);
        changed();
    }

    @Override
    protected void buildAppearance() {
        // the appearance is the stamp object
    }

    /** The stamp's name (its /Name, the icon of a stamp without an appearance). */
    public final void setStampName(String name) {
        ((PDAnnotationRubberStamp) annotation).setName(name);
        changed();
    }

    /**
     * Makes the stamp's appearance a picture: RGB pixels of the size (3 bytes each), with an
     * alpha mask (1 byte each) when one is given.
     */
    public final void setImage(java.io.InputStream rgb, int width, int height, java.io.InputStream alpha) throws PDFError {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    int r = rgb.read(), g = rgb.read(), b = rgb.read();
                    int a = alpha != null ? alpha.read() : 255;
                    image.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
                }
            org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject xobject =
                    org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory.createFromImage(document.getPDDocument(), image);
            org.apache.pdfbox.pdmodel.common.PDRectangle rect = annotation.getRectangle();
            PDAppearanceStream stream = new PDAppearanceStream(document.getPDDocument());
            stream.setBBox(new org.apache.pdfbox.pdmodel.common.PDRectangle(rect.getWidth(), rect.getHeight()));
            stream.setResources(new org.apache.pdfbox.pdmodel.PDResources());
            org.apache.pdfbox.pdmodel.PDPageContentStream cs = new org.apache.pdfbox.pdmodel.PDPageContentStream(document.getPDDocument(), stream);
            cs.drawImage(xobject, 0, 0, rect.getWidth(), rect.getHeight());
            cs.close();
            PDAppearanceDictionary ap = new PDAppearanceDictionary();
            ap.setNormalAppearance(stream);
            annotation.setAppearance(ap);
            changed();
        } catch (java.io.IOException e) {
            throw new PDFError(PDFError.PDF_ERR_IO, e);
        }
    }
}
