package com.dalnevia.office.excel.formattedText;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Text of a text box or comment with its font changes: pairs of (first character, font index).
 * Text built from the clipboard (FormattedTextBuilder) also carries how each run looks (spans) and
 * its paragraphs; text from a workbook has runs only, and its paragraphs are its lines.
 */
public class FormattedText {
    public String text;
    public int[] runs;
    /** The looks of the runs and the index of each run's last character; null without them. */
    List<SpanInfo> spans;
    int[] spanEnds;
    /** The paragraphs and the index just past each one's text; null: one a line. */
    List<ParagraphInfo> paragraphs;
    int[] paragraphEnds;

    /** Empty text; filled by copyFrom or read. */
    public FormattedText() {
        this("", null);
    }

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

    /** Makes this text a copy of source (its runs, spans and paragraphs copied, the spans shared). */
    public void copyFrom(FormattedText source) {
        text = source.text;
        runs = source.runs == null ? null : source.runs.clone();
        spans = source.spans == null ? null : new ArrayList<>(source.spans);
        spanEnds = source.spanEnds == null ? null : source.spanEnds.clone();
        paragraphs = null;
        if (source.paragraphs != null) {
            paragraphs = new ArrayList<>();
            for (ParagraphInfo paragraph : source.paragraphs) {
                ParagraphInfo copy = new ParagraphInfo();
                copy.alignment = paragraph.alignment;
                copy.indent = paragraph.indent;
                paragraphs.add(copy);
            }
        }
        paragraphEnds = source.paragraphEnds == null ? null : source.paragraphEnds.clone();
    }

    /** Gives the paragraphs that hold characters start..end (inclusive of a caret at a paragraph's end) the alignment. */
    public void setAlignment(int alignment, int start, int end) {
        if (paragraphs == null) {
            int count = text.split("\n", -1).length;
            paragraphs = new ArrayList<>();
            int[] ends = new int[count];
            for (int i = 0; i < count; i++) {
                paragraphs.add(new ParagraphInfo());
                ends[i] = getParagraphEnd(i);
            }
            paragraphEnds = ends;
        }
        int paragraphStart = 0;
        for (int i = 0; i < paragraphs.size(); i++) {
            int paragraphEnd = getParagraphEnd(i);
            if (paragraphEnd >= start && paragraphStart <= end) {
                paragraphs.get(i).alignment = alignment;
            }
            paragraphStart = paragraphEnd + 1;
        }
    }

    public void write(RandomAccessFile stream) throws IOException {
        writeString(stream, text);
        writeInts(stream, runs);
        stream.writeInt(spans == null ? -1 : spans.size());
        if (spans != null) {
            for (SpanInfo span : spans) {
                stream.writeBoolean(span.bold);
                stream.writeBoolean(span.italic);
                stream.writeBoolean(span.caps);
                stream.writeBoolean(span.strike);
                stream.writeBoolean(span.fontName != null);
                if (span.fontName != null) {
                    writeString(stream, span.fontName);
                }
                stream.writeFloat(span.fontSize);
                stream.writeInt(span.color);
            }
            writeInts(stream, spanEnds);
        }
        stream.writeInt(paragraphs == null ? -1 : paragraphs.size());
        if (paragraphs != null) {
            for (ParagraphInfo paragraph : paragraphs) {
                stream.writeInt(paragraph.alignment);
                stream.writeInt(paragraph.indent);
            }
            writeInts(stream, paragraphEnds);
        }
    }

    public void read(RandomAccessFile stream) throws IOException {
        text = readString(stream);
        runs = readInts(stream);
        int count = stream.readInt();
        spans = null;
        spanEnds = null;
        if (count >= 0) {
            spans = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                SpanInfo span = new SpanInfo();
                span.bold = stream.readBoolean();
                span.italic = stream.readBoolean();
                span.caps = stream.readBoolean();
                span.strike = stream.readBoolean();
                span.fontName = stream.readBoolean() ? readString(stream) : null;
                span.fontSize = stream.readFloat();
                span.color = stream.readInt();
                spans.add(span);
            }
            spanEnds = readInts(stream);
        }
        count = stream.readInt();
        paragraphs = null;
        paragraphEnds = null;
        if (count >= 0) {
            paragraphs = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ParagraphInfo paragraph = new ParagraphInfo();
                paragraph.alignment = stream.readInt();
                paragraph.indent = stream.readInt();
                paragraphs.add(paragraph);
            }
            paragraphEnds = readInts(stream);
        }
    }

    private static void writeString(RandomAccessFile stream, String value) throws IOException {
        stream.writeInt(value.length());
        stream.writeChars(value);
    }

    private static String readString(RandomAccessFile stream) throws IOException {
        char[] chars = new char[stream.readInt()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = stream.readChar();
        }
        return new String(chars);
    }

    private static void writeInts(RandomAccessFile stream, int[] values) throws IOException {
        stream.writeInt(values == null ? -1 : values.length);
        if (values != null) {
            for (int value : values) {
                stream.writeInt(value);
            }
        }
    }

    private static int[] readInts(RandomAccessFile stream) throws IOException {
        int length = stream.readInt();
        if (length < 0) {
            return null;
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = stream.readInt();
        }
        return values;
    }

    @Override
    public String toString() {
        return text;
    }
}
