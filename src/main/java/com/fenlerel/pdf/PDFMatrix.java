package com.fenlerel.pdf;

/**
 * Affine transform [a b c d e f] as PDF writes it: a point maps to (a*x + c*y + e, b*x + d*y + f).
 * multiply(m) applies this matrix first and m after it.
 */
public class PDFMatrix {

    public float a, b, c, d, e, f;

    public PDFMatrix() {
        identity();
    }

    public PDFMatrix(float a, float b, float c, float d, float e, float f) {
        set(a, b, c, d, e, f);
    }

    public PDFMatrix(PDFMatrix m) {
        set(m.a, m.b, m.c, m.d, m.e, m.f);
    }

    public final void set(float a, float b, float c, float d, float e, float f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    public final void identity() {
        set(1, 0, 0, 1, 0, 0);
    }

    public final void multiply(PDFMatrix m) {
        set(a * m.a + b * m.c, a * m.b + b * m.d,
                c * m.a + d * m.c, c * m.b + d * m.d,
                e * m.a + f * m.c + m.e, e * m.b + f * m.d + m.f);
    }

    public final void translate(float tx, float ty) {
        e += tx;
        f += ty;
    }

    public final boolean invert() {
        float det = a * d - b * c;
        if (det == 0 || Float.isNaN(det) || Float.isInfinite(det))
            return false;
        float na = d / det, nb = -b / det, nc = -c / det, nd = a / det;
        float ne = -(e * na + f * nc), nf = -(e * nb + f * nd);
        set(na, nb, nc, nd, ne, nf);
        return true;
    }

    public String toString() {
        return "PDFMatrix(" + a + "," + b + "," + c + "," + d + "," + e + "," + f + ")";
    }
}
