package com.dalnevia.office.excel.formattedText;

import java.util.ArrayList;
import java.util.List;

/**
 * Text of a text box or comment with its font changes: pairs of (first character, font index).
 * Text built from the clipboard (FormattedTextBuilder) also carries how each run looks (spans) and
 * its paragraphs; text from a workbook has runs only, and its paragraphs are its lines.
 */
public class FormattedText {
    public final String text;
    public final int[] runs;
    /** The looks of the runs and the index of each run's last character; null without them. */
    List<SpanInfo> spans;
    int[] spanEnds;
    /** The paragraphs and the index just past each one's text; null: one a line. */
    List<ParagraphInfo> paragraphs;
    int[] paragraphEnds;

    public FormattedText(String text, int[] runs) {
        this.text = text == null ? "" : text;
        this.runs = runs;
    }

    /** Text in one font (font index) and one paragraph of the given alignment. */
    public FormattedText(String text, int fontIndex, int alignment) {
        this(text, new int[] { 0, fontIndex });
        ParagraphInfo paragraph = new ParagraphInfo();
        paragraph.alignment = alignment == 0 ? 1 : alignment;
        paragraphs = new ArrayList<>();
        paragraphs.add(paragraph);
        paragraphEnds = new int[] { this.text.length() };
    }

    public CharSequence getText() {
        return text;
    }

    public String getPlainText() {
        return text;
    }

    public int length() {
        return text.length();
    }

    public SpanInfo getSpanInfo(int index) {
        return spans != null && index >= 0 && index < spans.size() ? spans.get(index) : null;
    }

    /** The index of the last character of run index (the text's last one past the runs). */
    public int getSpanEnd(int index) {
        if (spanEnds != null) {
            return index >= 0 && index < spanEnds.length ? spanEnds[index] : text.length() - 1;
        }
        int count = runs == null ? 0 : runs.length / 2;
        if (index + 1 < count) {
            return runs[2 * (index + 1)] - 1;
        }
        return text.length() - 1;
    }

    public ParagraphInfo getParagraphInfo(int index) {
        return paragraphs != null && index >= 0 && index < paragraphs.size() ? paragraphs.get(index) : null;
    }

    /** The index just past paragraph index's text (its line break, or the text's end). */
    public int getParagraphEnd(int index) {
        if (paragraphEnds != null) {
            return index >= 0 && index < paragraphEnds.length ? paragraphEnds[index] : text.length();
        }
        int end = -1;
        for (int i = 0; i <= index; i++) {
            end = text.indexOf('\n', end + 1);
            if (end < 0) {
                return text.length();
            }
        }
        return end;
    }

    @Override
    public String toString() {
        return text;
    }
}
