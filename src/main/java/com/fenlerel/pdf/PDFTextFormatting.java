package com.fenlerel.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * How an extracted text was written: its paragraphs, each made of spans of one font and size.
 * PDFText.extractText fills it.
 */
public class PDFTextFormatting {

    public enum EProperty {
        FontName,
        FontSize
    }

    public static final class Span {
        final String fontName;
        final float fontSize;

        Span(String fontName, float fontSize) {
            this.fontName = fontName;
            this.fontSize = fontSize;
        }

        public final String getStringProp(EProperty property) {
            return property == EProperty.FontName ? fontName : String.valueOf(fontSize);
        }
    }

    private final List<Span> spans = new ArrayList<Span>();
    private int paragraphs;
    private float scale = 1;

    public PDFTextFormatting() throws PDFError {
    }

    /**
     * Font sizes are given in the page's user units.
     */
    public final void initScale(PDFPage page) {
        scale = page.getUserUnit();
    }

    public final void clear() {
        spans.clear();
        paragraphs = 0;
    }

    public final void addParagraph() {
        paragraphs++;
    }

    /**
     * Starts a span unless the last one has the same font and size.
     */
    public final void addChar(String fontName, float fontSize) {
        Span last = spans.isEmpty() ? null : spans.get(spans.size() - 1);
        if (last == null || last.fontSize != fontSize * scale
                || (last.fontName == null ? fontName != null : !last.fontName.equals(fontName)))
            spans.add(new Span(fontName, fontSize * scale));
    }

    public final int getParagraphsCount() {
        return paragraphs;
    }

    public final int getSpansCount() {
        return spans.size();
    }

    public final Span getSpan(int index) {
        return spans.get(index);
    }
}
