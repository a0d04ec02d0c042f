package com.fenlerel.pdf;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's text flowed into lines of a width, for reading it without the page's layout: the text
 * keeps its paragraphs (lines of the page that end a sentence or are short start new ones) and
 * breaks between words. Positions are in pixels from the top left of the flowed text.
 */
public class PDFTextReflowPrint {

    private final String text;
    private final Paint paint;
    private final float lineHeight;
    /** The offset of each line's first character; the last entry is the text's length. */
    private final List<Integer> lineStarts = new ArrayList<Integer>();

    /**
     * Flows the page text with a font of fontSize pixels into lines of width pixels.
     */
    public PDFTextReflowPrint(String pageText, float fontSize, float width) {
        text = paragraphs(pageText);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        lineHeight = fontSize * 1.4f;
        int start = 0;
        while (start < text.length()) {
            lineStarts.add(start);
            int end = start;
            int lastBreak = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ')
                    lastBreak = end;
                if (paint.measureText(text, start, end + 1) > width && end > start) {
                    if (lastBreak > start)
                        end = lastBreak;
                    break;
                }
                end++;
            }
            start = end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : Math.max(end, start + 1);
        }
        lineStarts.add(text.length());
    }

    /** Joins the page's lines into paragraphs: a line that ends short of a full one ends its paragraph. */
    private static String paragraphs(String pageText) {
        String[] lines = pageText.split("\n");
        int longest = 0;
        for (String line : lines)
            longest = Math.max(longest, line.length());
        StringBuilder s = new StringBuilder();
        for (String line : lines) {
            String l = line.trim();
            if (l.isEmpty())
                continue;
            if (s.length() > 0)
                s.append(s.charAt(s.length() - 1) == '\n' ? "" : " ");
            s.append(l);
            if (l.length() < longest * 2 / 3 || l.endsWith("."))
                s.append('\n');
        }
        return s.toString().trim();
    }

    public final String getText() {
        return text;
    }

    public final int getLinesCount() {
        return lineStarts.size() - 1;
    }

    public final float getLineHeight() {
        return lineHeight;
    }

    public final float getHeight() {
        return getLinesCount() * lineHeight;
    }

    public final int getLineStart(int line) {
        return lineStarts.get(Math.max(0, Math.min(line, lineStarts.size() - 1)));
    }

    /** The offset just past the line's last character (its break left out). */
    public final int getLineEnd(int line) {
        int end = getLineStart(line + 1);
        while (end > getLineStart(line) && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == ' '))
            end--;
        return end;
    }

    public final float getLineY(int line) {
        return line * lineHeight;
    }

    /** The line at the y position (clamped to the lines). */
    public final int getLineIndexByOffset(int y) {
        return Math.max(0, Math.min(getLinesCount() - 1, (int) (y / lineHeight)));
    }

    /** The line holding the character. */
    public final int getLineIndexByChar(int offset) {
        for (int line = 0; line < getLinesCount(); line++)
            if (offset < lineStarts.get(line + 1))
                return line;
        return Math.max(0, getLinesCount() - 1);
    }

    /** Draws the lines from first to last (exclusive) with their tops at y plus the line's place. */
    public final void draw(android.graphics.Canvas canvas, int first, int last, float x, float y, int color) {
        paint.setColor(color);
        for (int line = Math.max(0, first); line < Math.min(last, getLinesCount()); line++)
            canvas.drawText(text, getLineStart(line), getLineEnd(line), x, y + getLineY(line) + lineHeight * 0.8f, paint);
    }

    /**
     * The flowed text with each character's box, for selecting and finding text on it; offset by
     * (x, y).
     */
    public final PDFText toText(float x, float y) {
        PDFText result = new PDFText();
        for (int line = 0; line < getLinesCount(); line++) {
            PDFText.Sequence seq = new PDFText.Sequence();
            int start = getLineStart(line), end = getLineEnd(line);
            float top = y + getLineY(line), bottom = top + lineHeight;
            for (int i = start; i < end; i++) {
                float left = x + paint.measureText(text, start, i);
                float right = x + paint.measureText(text, start, i + 1);
                seq.add(text.charAt(i), new PDFQuadrilateral(left, top, right, bottom), null, paint.getTextSize());
            }
            result.addSequence(seq);
            result.addSeparator('\n');
        }
        return result;
    }
}
