/*
 * Square annotation: a shape annotation whose PDFBox object, built by the factory override, is a
 * square annotation.
 */
package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;

public class SquareAnnotation extends ShapeAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        return new PDAnnotationSquare();
    }
}
