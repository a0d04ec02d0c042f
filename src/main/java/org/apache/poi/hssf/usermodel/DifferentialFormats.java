package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The workbook's differential formats: what conditional formatting rules apply to cells.
 */
public class DifferentialFormats {

    /** One differential format: fill a, font b, alignment c, borders d (each null when not set). */
    public static class DifferentialFormat {

        /** Alignment: vertical a (0 top, 1 centre, 2 bottom), horizontal b (0 left, 1 centre, 2 right); c, d: set. */
        public static class AlignmentPart {
            public int a;
            public int b;
            public boolean c;
            public boolean d;
        }

        /** Borders: colours a (top), c (bottom), e (left), g (right); styles b, d, f, h; i..l styles set, m..p colours set. */
        public static class BorderPart {
            public int a;
            public int b;
            public int c;
            public int d;
            public int e;
            public int f;
            public int g;
            public int h;
            public boolean i;
            public boolean j;
            public boolean k;
            public boolean l;
            public boolean m;
            public boolean n;
            public boolean o;
            public boolean p;
        }

        /** Fill: colour a. */
        public static class FillPart {
            public int a;
        }

        /** Font: colour a, size b (points), bold c, italic d, underline e, strikeout f; g..k: set; l: colour set. */
        public static class FontPart {
            public int a;
            public double b;
            public boolean c;
            public boolean d;
            public boolean e;
            public boolean f;
            public boolean g;
            public boolean h;
            public boolean i;
            public boolean j;
            public boolean k;
            public boolean l;
        }

        public FillPart a;
        public FontPart b;
        public AlignmentPart c;
        public BorderPart d;

        public DifferentialFormat() {
        }

        /** A copy of the format (its parts copied too). */
        public DifferentialFormat(DifferentialFormat other) {
            if (other.a != null) {
                a = new FillPart();
                a.a = other.a.a;
            }
            if (other.b != null) {
                FontPart font = other.b;
                b = new FontPart();
                b.a = font.a;
                b.b = font.b;
                b.c = font.c;
                b.d = font.d;
                b.e = font.e;
                b.f = font.f;
                b.g = font.g;
                b.h = font.h;
                b.i = font.i;
                b.j = font.j;
                b.k = font.k;
                b.l = font.l;
            }
            if (other.c != null) {
                c = new AlignmentPart();
                c.a = other.c.a;
                c.b = other.c.b;
                c.c = other.c.c;
                c.d = other.c.d;
            }
            if (other.d != null) {
                BorderPart borders = other.d;
                d = new BorderPart();
                d.a = borders.a;
                d.b = borders.b;
                d.c = borders.c;
                d.d = borders.d;
                d.e = borders.e;
                d.f = borders.f;
                d.g = borders.g;
                d.h = borders.h;
                d.i = borders.i;
                d.j = borders.j;
                d.k = borders.k;
                d.l = borders.l;
                d.m = borders.m;
                d.n = borders.n;
                d.o = borders.o;
                d.p = borders.p;
            }
        }
    }

    private final List<DifferentialFormat> formats = new ArrayList<>();

    /** The number of formats (the index the next one gets). */
    public int a() {
        return formats.size();
    }

    public void a(DifferentialFormat format) {
        formats.add(format);
    }

    /** The format at index, or null. */
    public DifferentialFormat a(int index) {
        return index >= 0 && index < formats.size() ? formats.get(index) : null;
    }

    /** The index to write for a rule's format of the index, or -1 when the list has none such. */
    public int b(int index) {
        return index >= 0 && index < formats.size() ? index : -1;
    }
}
