package com.dalnevia.office.excel.formattedText;

/**
 * Text of a text box or comment with its font changes: pairs of (first character, font index).
 */
public class FormattedText {
    public final String text;
    public final int[] runs;

    public FormattedText(String text, int[] runs) {
        this.text = text == null ? "" : text;
        this.runs = runs;
    }

    @Override
    public String toString() {
        return text;
    }
}
