/*
 * Holds a mutable 2D point in public float fields and changes it in place through affine
 * transforms, offsets and clamping, or measures it by length and distance.
 */
package com.fenlerel.pdf;

public class PDFPoint {

    public float x, y;

    public PDFPoint() {
    }

    public PDFPoint(float x, float y) {
        set(x, y);
    }

    public PDFPoint(PDFPoint pt) {
        set(pt.x, pt.y);
    }

    /**
     * Applies the affine matrix [a b c d e f] as x' = a·x + c·y + e and y' = b·x + d·y + f. For
     * example, with a=2, d=1, e=3 and the rest 0, the point (1,1) becomes (5,1).
     */
    public void convert(PDFMatrix mtx) {
        // Temporaries are needed because the new y must be computed from the old x, not from the
        // updated one.
        float tmpX, tmpY;
        tmpX = mtx.a * x + mtx.c * y + mtx.e;
        tmpY = mtx.b * x + mtx.d * y + mtx.f;
        this.x = tmpX;
        this.y = tmpY;
    }

    public void set(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public float distance(PDFPoint pt) {
        return (float)Math.sqrt(this.distanceSq(pt));
    }

    public float distanceSq(PDFPoint pt) {
        return ((x - pt.x) * (x - pt.x) + (y - pt.y) * (y - pt.y));
    }

    public float len() {
        return (float)Math.sqrt(this.lenSq());
    }

    public float lenSq() {
        return (x * x + y * y);
    }

    public void offset(float deltaX, float deltaY)
    {
        x += deltaX;
        y += deltaY;
    }

    public void clampToRect(PDFRect rect) {
        this.clampToRect(rect.left, rect.bottom, rect.right, rect.top);
    }

    /**
     * This assumes rleft <= rright and rbottom <= rtop. If they are reversed, Math.max runs last,
     * so x ends at rleft and y at rbottom.
     */
    public void clampToRect(float rleft, float rbottom, float rright, float rtop) {
        x = Math.max(rleft, Math.min(rright, x));
        y = Math.max(rbottom, Math.min(rtop, y));
    }

    public String toString() {
        return "PDFPoint(" + x + "," + y + ")";
    }
}
