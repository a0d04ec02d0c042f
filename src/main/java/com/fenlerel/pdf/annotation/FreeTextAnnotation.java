package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;

/**
 * Text written straight on the page, in a font size and alignment of its own.
 */
public class FreeTextAnnotation extends MarkupAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        PDAnnotationFreeText a = new PDAnnotationFreeText();
        a.setDefaultAppearance("/Helv 12 Tf 0 g");
        return a;
    }

    public final Justification getJustification() {
        int q = ((PDAnnotationFreeText) annotation).getQ();
        return Justification.values()[Math.max(0, Math.min(2, q))];
    }

    public final void setJustification(Justification justification) {
        ((PDAnnotationFreeText) annotation).setQ(justification.ordinal());
        changed();
    }
}
