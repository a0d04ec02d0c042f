package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.TextObjectRecord;

/**
 * A cell comment: the cell (column b, row c), the author d, its text u, and the NOTE and TXO records that
 * hold it in a sheet.
 */
public class HSSFComment {
    public short b;
    public short c;
    public String d;
    public NoteRecord e;
    public TextObjectRecord f;
    public HSSFRichTextString u;

    public HSSFComment(int row, int col, String author, HSSFRichTextString text) {
        this.c = (short) row;
        this.b = (short) col;
        this.d = author;
        this.u = text;
    }

    /** A new comment of the text (its cell is set when it is put on a sheet). */
    public HSSFComment(String text) {
        this(0, 0, null, new HSSFRichTextString(text));
    }

    /** Sets the author. */
    public void a(String author) {
        d = author;
    }

    /** Sets the text. */
    public void a(HSSFRichTextString text) {
        u = text;
        if (f != null)
            f._text = text;
    }
}
