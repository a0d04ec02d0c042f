package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;

/**
 * Text written straight on the page.
 */
public class FreeTextAnnotation extends MarkupAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        PDAnnotationFreeText a = new PDAnnotationFreeText();
        a.setDefaultAppearance("/Helv 12 Tf 0 g");
        return a;
    }
}
