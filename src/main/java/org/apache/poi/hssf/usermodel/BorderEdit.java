package org.apache.poi.hssf.usermodel;

/**
 * A style edit of the borders of a range: the outer edges as the style's own borders, and the inner
 * lines between rows (a: the range has more than one row) and between columns (b: more than one
 * column). c and d tell that the outer and the inner lines are set.
 */
public class BorderEdit extends HSSFCellStyle {
    /** Whether the range has inner horizontal lines. */
    public boolean a;
    /** Whether the range has inner vertical lines. */
    public boolean b;
    /** Whether the outer edges are set. */
    public boolean c;
    /** Whether the inner lines are set. */
    public boolean d;
    private short innerHorizontalStyle;
    private short innerHorizontalColor = 64;
    private short innerVerticalStyle;
    private short innerVerticalColor = 64;

    public BorderEdit(HSSFCellStyle style, boolean multipleRows, boolean multipleColumns) {
        super(style);
        this.a = multipleRows;
        this.b = multipleColumns;
    }

    @Override
    public void a(HSSFCellStyle other) {
        super.a(other);
        if (other instanceof BorderEdit) {
            BorderEdit from = (BorderEdit) other;
            a = from.a;
            b = from.b;
            c = from.c;
            d = from.d;
            innerHorizontalStyle = from.innerHorizontalStyle;
            innerHorizontalColor = from.innerHorizontalColor;
            innerVerticalStyle = from.innerVerticalStyle;
            innerVerticalColor = from.innerVerticalColor;
        }
    }

    /** Sets the style of the lines between rows. */
    public void p(short style) {
        innerHorizontalStyle = style;
    }

    /** Sets the colour index of the lines between rows. */
    public void q(short color) {
        innerHorizontalColor = color;
    }

    /** Sets the style of the lines between columns. */
    public void r(short style) {
        innerVerticalStyle = style;
    }

    /** Sets the colour index of the lines between columns. */
    public void s(short color) {
        innerVerticalColor = color;
    }

    /** The style of the lines between rows. */
    public short P() {
        return innerHorizontalStyle;
    }

    /** The colour index of the lines between rows. */
    public short Q() {
        return innerHorizontalColor;
    }

    /** The style of the lines between columns. */
    public short R() {
        return innerVerticalStyle;
    }

    /** The colour index of the lines between columns. */
    public short S() {
        return innerVerticalColor;
    }
}
