/*
 * Strike-out annotation: text markup whose factory override gives a PDFBox strike-out, so added
 * quadrilaterals mark text struck out.
 */
package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationStrikeout;

public class StrikeOutAnnotation extends TextMarkupAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        return new PDAnnotationStrikeout();
    }
}
