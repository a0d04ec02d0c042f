/*
 * Holds a mutable width and height pair. The copy constructor reads both fields from another
 * PDFSize, which must be non-null.
 */
package com.fenlerel.pdf;

public class PDFSize {

    public float width;
    public float height;

    public PDFSize() {
    }

    public PDFSize(float w, float h) {
        this.width = w;
        this.height = h;
    }

    public PDFSize(PDFSize sz) {
        this.width = sz.width;
        this.height = sz.height;
    }

    public String toString() {
        return "PDFSize [" + width + ", " + height + "]";
    }
}
