/*
 * A circle shape annotation; it only supplies a fresh PDFBox circle annotation when newAnnotation
 * creates one.
 */
package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCircle;

public class CircleAnnotation extends ShapeAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        return new PDAnnotationCircle();
    }
}
