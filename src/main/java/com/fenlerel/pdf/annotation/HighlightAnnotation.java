/*
 * Marks text as highlighted; TextMarkupAnnotation handles the quadrilaterals and rectangle, and
 * this class only supplies the PDFBox highlight annotation.
 */
package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;

public class HighlightAnnotation extends TextMarkupAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        // PDFBox's PDAnnotationHighlight sets the Highlight subtype.
        return new PDAnnotationHighlight();
    }
}
