package com.fenlerel.pdf;

/**
 * Four corners of a text run, in the order PDF gives QuadPoints-like boxes here: (x1,y1) lower
 * left, (x2,y2) upper left, (x3,y3) upper right, (x4,y4) lower right.
 */
public class PDFQuadrilateral {

    public float x1, y1, x2, y2, x3, y3, x4, y4;

    public PDFQuadrilateral() {
    }

    public PDFQuadrilateral(float left, float bottom, float right, float top) {
        x1 = left;
        y1 = bottom;
        x2 = left;
        y2 = top;
        x3 = right;
        y3 = top;
        x4 = right;
        y4 = bottom;
    }

    public final PDFRect getBoundingBox() {
        float l = Math.min(Math.min(x1, x2), Math.min(x3, x4));
        float r = Math.max(Math.max(x1, x2), Math.max(x3, x4));
        float b = Math.min(Math.min(y1, y2), Math.min(y3, y4));
        float t = Math.max(Math.max(y1, y2), Math.max(y3, y4));
        return new PDFRect(l, t, r, b);
    }
}
