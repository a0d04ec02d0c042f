/*
 * Keeps a free text's font, size and text colour in its default appearance string, which is read
 * and rewritten with regular expressions. The font name and size come from the first Tf operator
 * and the colour from the first g, rg or k operator. When these are missing, the getters fall back
 * to Helv, 12, or a colour of 0. Setting the contents grows the box downward to fit the wrapped
 * text. lineStarts predicts the line breaks by measuring words in standard Helvetica.
 */
package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;

/**
 * Text written straight on the page.
 */
public class FreeTextAnnotation extends MarkupAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        PDAnnotationFreeText a = new PDAnnotationFreeText();
        // A new annotation starts with font Helv at size 12 and grey 0, so the font and colour
        // patterns both find an operator.
        a.setDefaultAppearance("/Helv 12 Tf 0 g");
        return a;
    }

    /**
     * Captures the font resource name (group 1) and size (group 2) before Tf. For example, "/Helv
     * 12 Tf" gives Helv and 12.
     */
    private static final java.util.regex.Pattern FONT = java.util.regex.Pattern.compile("/(\\S+)\\s+([0-9.]+)\\s+Tf");

    private PDAnnotationFreeText freeText() {
        return (PDAnnotationFreeText) annotation;
    }

    private java.util.regex.Matcher font() {
        String da = freeText().getDefaultAppearance();
        java.util.regex.Matcher m = FONT.matcher(da != null ? da : "");
        // Returns the matcher positioned on the first match, or null when there is none.
        return m.find() ? m : null;
    }

    private void setFont(String name, float size) {
        String da = freeText().getDefaultAppearance();
        // The size is printed with Java float formatting, so 14 becomes "14.0".
        String font = "/" + name + " " + size + " Tf";
        java.util.regex.Matcher m = FONT.matcher(da != null ? da : "");
        // Replaces only the first font operator and keeps the rest. When there is none, the whole
        // string becomes the font operator followed by a black fill.
        freeText().setDefaultAppearance(m.find() ? m.replaceFirst(java.util.regex.Matcher.quoteReplacement(font)) : font + " 0 g");
        changed();
    }

    /**
     * Captures one to four numbers before a g, rg or k operator, so the operand count tells grey,
     * RGB and CMYK apart.
     */
    private static final java.util.regex.Pattern COLOR = java.util.regex.Pattern.compile("((?:[0-9.]+\\s+){1,4})(g|rg|k)\\b");

    /** The text's colour (of the default appearance) as 0xRRGGBB: a free text's /C would fill its box. */
    @Override
    public int getColor() {
        String da = freeText().getDefaultAppearance();
        java.util.regex.Matcher m = COLOR.matcher(da != null ? da : "");
        if (!m.find())
            return 0;
        String[] v = m.group(1).trim().split("\\s+");
        int rgb = 0;
        for (int i = 0; i < 3; i++) {
            // CMYK is converted per channel as (1 - c)(1 - k), RGB is read by index, and any other
            // count repeats the first value. For example, "0.5 g" gives 128 on each channel, which
            // is 0x808080.
            float c = v.length == 4 ? (1 - Float.parseFloat(v[i])) * (1 - Float.parseFloat(v[3])) : Float.parseFloat(v[v.length == 3 ? i : 0]);
            rgb = (rgb << 8) | Math.round(c * 255);
        }
        return rgb;
    }

    @Override
    public void setColor(int rgb) {
        String da = freeText().getDefaultAppearance();
        // Always writes an RGB operator, whatever the old colour space was. For example, 0xFF0000
        // gives "1.0 0.0 0.0 rg".
        String color = ((rgb >> 16) & 0xff) / 255f + " " + ((rgb >> 8) & 0xff) / 255f + " " + (rgb & 0xff) / 255f + " rg";
        java.util.regex.Matcher m = COLOR.matcher(da != null ? da : "");
        // Replaces the first colour operator in place. Without one, it appends the new operator
        // after the existing string.
        freeText().setDefaultAppearance(m.find() ? m.replaceFirst(color) : (da != null ? da + " " : "") + color);
        changed();
    }

    /** The font size in points (of the default appearance). */
    public final float getFontSize() {
        java.util.regex.Matcher m = font();
        // Falls back to 12 when the default appearance has no font operator.
        return m != null ? Float.parseFloat(m.group(2)) : 12;
    }

    public final void setFontSize(int size) {
        // Keeps the current font name and writes the int size as a float.
        setFont(getFontName(), size);
    }

    /** The font's name (of the default appearance). */
    public final String getFontName() {
        java.util.regex.Matcher m = font();
        return m != null ? m.group(1) : "Helv";
    }

    public final void setFontName(String name) {
        // Spaces become underscores so the name stays a single token that the font pattern's \S+
        // can read back.
        setFont(name.replace(' ', '_'), getFontSize());
    }

    public final Justification getJustification() {
        // A /Q of 1 means centered and 2 means right; 0, a missing entry or any other value reads
        // as left.
        int q = freeText().getCOSObject().getInt(org.apache.pdfbox.cos.COSName.Q, 0);
        return q == 1 ? Justification.ECentered : q == 2 ? Justification.ERight : Justification.ELeft;
    }

    public final void setJustification(Justification justification) {
        // Relies on the Justification constants being declared in /Q order.
        freeText().getCOSObject().setInt(org.apache.pdfbox.cos.COSName.Q, justification.ordinal());
        changed();
    }

    @Override
    public void applyProperties(android.content.ContentValues properties) {
        super.applyProperties(properties);
        Integer size = properties.getAsInteger("fontSize");
        // Sizes that are missing or not positive are ignored.
        if (size != null && size > 0)
            setFontSize(size);
        String name = properties.getAsString("fontName");
        if (name != null)
            setFontName(name);
    }

    /** The text; the box grows downwards until it holds the lines the text wraps into in its appearance. */
    @Override
    public void setContents(String contents) {
        super.setContents(contents);
        org.apache.pdfbox.pdmodel.common.PDRectangle r = annotation.getRectangle();
        // The usable text width is the box width less four border widths. Without a rectangle the
        // width is 0 and the box is not resized.
        float border = getBorderWidth(), size = getFontSize(), width = r != null ? r.getWidth() - 4 * border : 0;
        int lines = 0;
        try {
            // Measures in standard Helvetica, whatever font name the default appearance gives.
            org.apache.pdfbox.pdmodel.font.PDFont font = new org.apache.pdfbox.pdmodel.font.PDType1Font(
                    org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName.HELVETICA);
            // Tabs count as spaces and every line break starts a new paragraph. An empty paragraph
            // is measured as one space so it still takes a line.
            for (String paragraph : contents.replace('\t', ' ').split("\\R"))
                lines += lineStarts(font, paragraph.isEmpty() ? " " : paragraph, size, width).size();
        } catch (java.io.IOException | IllegalArgumentException e) {
            // If measuring fails, the contents are kept but the box stays as it was.
            return;
        }
        // Each line takes 1.2 times the font size, plus four border widths in total. For example,
        // 3 lines at 12 points with border 1 give 3 × 14.4 + 4 = 47.2.
        float height = lines * size * 1.2f + 4 * border;
        // The box only grows: the top edge stays fixed and the bottom edge moves down. A box that
        // is already tall enough is unchanged.
        if (width > 0 && height > r.getHeight())
            annotation.setRectangle(new org.apache.pdfbox.pdmodel.common.PDRectangle(r.getLowerLeftX(), r.getUpperRightY() - height, r.getWidth(), height));
    }

    /** Where the paragraph's lines start in the appearance, which wraps it at the box's width; just 0 when unknown. */
    public final java.util.List<Integer> getLineStarts(String paragraph) {
        try {
            // Uses the same font, tab handling and width as setContents, so the two agree on where
            // lines wrap.
            return lineStarts(new org.apache.pdfbox.pdmodel.font.PDType1Font(org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName.HELVETICA),
                    paragraph.replace('\t', ' '), getFontSize(), annotation.getRectangle().getWidth() - 4 * getBorderWidth());
        } catch (java.io.IOException | IllegalArgumentException e) {
            // If measuring fails, the whole paragraph is reported as one line starting at 0.
            return java.util.Collections.singletonList(0);
        }
    }

    /** Where a paragraph's lines start at the width, broken as PDFBox's appearance of a free text breaks them (Helvetica). */
    private static java.util.List<Integer> lineStarts(org.apache.pdfbox.pdmodel.font.PDFont font, String paragraph, float size, float width)
            throws java.io.IOException {
        // The line-break iterator yields pieces that end at break opportunities, so each piece is
        // a word with any trailing spaces.
        java.text.BreakIterator words = java.text.BreakIterator.getLineInstance();
        words.setText(paragraph);
        java.util.List<Integer> lines = new java.util.ArrayList<Integer>(java.util.Collections.singletonList(0));
        float lineWidth = 0;
        for (int start = words.first(), end = words.next(); end != java.text.BreakIterator.DONE; start = end, end = words.next()) {
            String word = paragraph.substring(start, end);
            // Glyph widths are in thousandths of the font size, hence the division by 1000.
            float wordWidth = font.getStringWidth(word) * size / 1000;
            lineWidth += wordWidth;
            // When the line would overflow, a trailing space is taken off its width, because the
            // break can fall after that space.
            if (lineWidth >= width && Character.isWhitespace(word.charAt(word.length() - 1)))
                lineWidth -= font.getStringWidth(word.substring(word.length() - 1)) * size / 1000;
            // Once the running width reaches the limit, a new line starts at this word and the
            // word's width seeds that line. For example, at width 100, words of 60 and 50 without
            // trailing spaces put the second word's start on a new line.
            if (lineWidth >= width) {
                lines.add(start);
                lineWidth = wordWidth;
            }
        }
        return lines;
    }

    /** One span of the free text's font over the text. */
    @Override
    public boolean getFormatting(int start, int end, com.fenlerel.pdf.PDFTextFormatting formatting) {
        // An empty or reversed range has no formatting.
        if (start >= end)
            return false;
        formatting.clear();
        formatting.addParagraph();
        for (int i = start; i < end; i++)
            formatting.addChar(getFontName(), getFontSize());
        return true;
    }
}
