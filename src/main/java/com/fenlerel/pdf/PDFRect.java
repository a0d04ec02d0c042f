package com.fenlerel.pdf;

/**
 * Rectangle by its four edges. In page space y points up, so top is above bottom and height() is
 * top - bottom; the edges are kept as given, so a rectangle in view space (y down) keeps its own
 * order.
 */
public class PDFRect {

    public float left, top, right, bottom;

    public PDFRect() {
    }

    public PDFRect(float left, float top, float right, float bottom) {
        set(left, top, right, bottom);
    }

    public PDFRect(PDFPoint p1, PDFPoint p2) {
        set(Math.min(p1.x, p2.x), Math.max(p1.y, p2.y), Math.max(p1.x, p2.x), Math.min(p1.y, p2.y));
    }

    public final void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final float left() {
        return left;
    }

    public final float top() {
        return top;
    }

    public final float right() {
        return right;
    }

    public final float bottom() {
        return bottom;
    }

    public final float width() {
        return right - left;
    }

    public final float height() {
        return top - bottom;
    }

    /**
     * Maps the lower-left and upper-right corners through the matrix.
     */
    public final void convert(PDFMatrix m) {
        PDFPoint p1 = new PDFPoint(left, bottom);
        PDFPoint p2 = new PDFPoint(right, top);
        p1.convert(m);
        p2.convert(m);
        set(p1.x, p2.y, p2.x, p1.y);
    }

    public final void offset(float dx, float dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /**
     * Keeps only the part shared with the given rectangle, with top above bottom. Returns false,
     * leaving this unchanged, when the two do not overlap.
     */
    public final boolean intersect(float l, float t, float r, float b) {
        float x0 = Math.max(Math.min(left, right), Math.min(l, r));
        float x1 = Math.min(Math.max(left, right), Math.max(l, r));
        float y0 = Math.max(Math.min(top, bottom), Math.min(t, b));
        float y1 = Math.min(Math.max(top, bottom), Math.max(t, b));
        if (x0 >= x1 || y0 >= y1)
            return false;
        set(x0, y1, x1, y0);
        return true;
    }

    /**
     * Grows this rectangle to hold r as well; an empty rectangle becomes r.
     */
    public final void union(PDFRect r) {
        if (left == right && top == bottom) {
            set(r.left, r.top, r.right, r.bottom);
            return;
        }
        set(Math.min(Math.min(left, right), Math.min(r.left, r.right)),
                Math.max(Math.max(top, bottom), Math.max(r.top, r.bottom)),
                Math.max(Math.max(left, right), Math.max(r.left, r.right)),
                Math.min(Math.min(top, bottom), Math.min(r.top, r.bottom)));
    }

    public String toString() {
        return "PDFRect(" + left + "," + top + "," + right + "," + bottom + ")";
    }
}
