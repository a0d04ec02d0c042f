package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFPoint;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;

/**
 * Free-hand drawing: lists of points, each list one stroke.
 */
public class InkAnnotation extends MarkupAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        return new PDAnnotationInk();
    }

    /**
     * Starts a new stroke at the point.
     */
    public final void startNewPath(PDFPoint point) {
        float[][] old = ((PDAnnotationInk) annotation).getInkList();
        float[][] list = new float[old.length + 1][];
        System.arraycopy(old, 0, list, 0, old.length);
        list[old.length] = new float[0];
        ((PDAnnotationInk) annotation).setInkList(list);
        addPoint(point);
    }

    /**
     * Adds the point to the last stroke; the rectangle grows to hold it.
     */
    public final void addPoint(PDFPoint point) {
        PDAnnotationInk ink = (PDAnnotationInk) annotation;
        float[][] list = ink.getInkList();
        if (list.length == 0)
            list = new float[][]{new float[0]};
        float[] path = list[list.length - 1];
        float[] grown = new float[path.length + 2];
        System.arraycopy(path, 0, grown, 0, path.length);
        grown[path.length] = point.x;
        grown[path.length + 1] = point.y;
        list[list.length - 1] = grown;
        ink.setInkList(list);
        float w = getBorderWidth();
        PDRectangle r = annotation.getRectangle();
        float l = point.x - w, b = point.y - w, rt = point.x + w, t = point.y + w;
        if (r != null && r.getWidth() > 0) {
            l = Math.min(l, r.getLowerLeftX());
            b = Math.min(b, r.getLowerLeftY());
            rt = Math.max(rt, r.getUpperRightX());
            t = Math.max(t, r.getUpperRightY());
        }
        annotation.setRectangle(new PDRectangle(l, b, rt - l, t - b));
        changed();
    }
}
