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
}
