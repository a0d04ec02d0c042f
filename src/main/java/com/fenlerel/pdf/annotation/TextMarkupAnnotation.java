package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFRect;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;

/**
 * Highlight, strike-out and underline: the marked text is a list of quadrilaterals.
 */
public class TextMarkupAnnotation extends MarkupAnnotation {

    /**
     * Adds a quadrilateral of marked text; the annotation's rectangle grows to hold it.
     */
    public final void addQuadrilateral(PDFQuadrilateral q) {
        PDAnnotationTextMarkup markup = (PDAnnotationTextMarkup) annotation;
        float[] old = markup.getQuadPoints();
        boolean first = old == null || old.length == 0;
        float[] points = first ? new float[8] : new float[old.length + 8];
        if (!first)
            System.arraycopy(old, 0, points, 0, old.length);
        int i = points.length - 8;
        // QuadPoints order: upper left, upper right, lower left, lower right
        points[i] = q.x2;
        points[i + 1] = q.y2;
        points[i + 2] = q.x3;
        points[i + 3] = q.y3;
        points[i + 4] = q.x1;
        points[i + 5] = q.y1;
        points[i + 6] = q.x4;
        points[i + 7] = q.y4;
        markup.setQuadPoints(points);
        PDFRect box = q.getBoundingBox();
        PDRectangle r = annotation.getRectangle();
        if (!first && r != null)
            box.union(new PDFRect(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY()));
        annotation.setRectangle(new PDRectangle(box.left(), box.bottom(), box.width(), box.height()));
        changed();
    }
}
