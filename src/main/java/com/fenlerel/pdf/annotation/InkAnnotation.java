package com.fenlerel.pdf.annotation;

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
     * Adds the point (page content space) to the last stroke; newStroke starts a new stroke
     * (with the point, if one is given). The rectangle grows to hold the strokes.
     */
    public final void addPoint(com.fenlerel.pdf.PDFPoint point, boolean newStroke) {
        PDAnnotationInk ink = (PDAnnotationInk) annotation;
        float[][] paths = ink.getInkList();
        java.util.List<float[]> list = new java.util.ArrayList<float[]>(java.util.Arrays.asList(paths));
        if (newStroke || list.isEmpty())
            list.add(new float[0]);
        if (point != null) {
            float[] last = list.get(list.size() - 1);
            float[] grown = java.util.Arrays.copyOf(last, last.length + 2);
            grown[last.length] = point.x;
            grown[last.length + 1] = point.y;
            list.set(list.size() - 1, grown);
        }
        ink.setInkList(list.toArray(new float[list.size()][]));
        float l = Float.MAX_VALUE, b = Float.MAX_VALUE, r = -Float.MAX_VALUE, t = -Float.MAX_VALUE;
        for (float[] path : list)
            for (int i = 0; i + 1 < path.length; i += 2) {
                l = Math.min(l, path[i]);
                r = Math.max(r, path[i]);
                b = Math.min(b, path[i + 1]);
                t = Math.max(t, path[i + 1]);
            }
        if (l <= r) {
            float w = getBorderWidth() * 2;
            annotation.setRectangle(new org.apache.pdfbox.pdmodel.common.PDRectangle(l - w, b - w, r - l + 2 * w, t - b + 2 * w));
        }
        changed();
    }
}
