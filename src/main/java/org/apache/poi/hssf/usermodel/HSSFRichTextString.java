package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.XLUnicodeString;

/**
 * Text with font changes (a rich text string), as cells, comments and text boxes hold it.
 */
public class HSSFRichTextString {
    /** The text and its font runs. */
    public XLUnicodeString a;

    public HSSFRichTextString(String text) {
        this.a = new XLUnicodeString(text == null ? "" : text);
    }

    public HSSFRichTextString(XLUnicodeString text) {
        this.a = text;
    }

    /** The number of font runs. */
    public int runCount() {
        return a.runs == null ? 0 : a.runs.length / 2;
    }

    /** The first character of run k. */
    public int runStart(int k) {
        return a.runs[2 * k];
    }

    /** The font index of run k. */
    public int runFont(int k) {
        return a.runs[2 * k + 1];
    }

    /** Sets the font runs: pairs of (first character, font index). */
    public void runs(int[] runs) {
        a.runs = runs;
    }

    public int length() {
        return a.c_3.length();
    }

    @Override
    public String toString() {
        return a.c_3;
    }
}
