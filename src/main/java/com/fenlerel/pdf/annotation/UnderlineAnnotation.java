/*
 * Underline annotation: text markup whose factory override gives a PDFBox underline, so added
 * quadrilaterals mark text underlined.
 */
package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnderline;

public class UnderlineAnnotation extends TextMarkupAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        return new PDAnnotationUnderline();
    }
}
