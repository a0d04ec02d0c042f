/*
 * Keeps a page's text with three lists of boxes, font names and sizes indexed by the same
 * character offset, so every change must touch all four in step. Text arrives through addSequence
 * and addSeparator; cullSequences and reorderSequencesGeographically later rewrite it via rebuild,
 * which takes the new order as a list of old offsets. The selection is a pair of cursor offsets
 * whose per-line quadrilaterals are built lazily and cached until addSequence, clear, setCursor or
 * a rewrite drops them. Lines are found each time by counting '\n'.
 */
package com.fenlerel.pdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The text of a page with the box of each character, and a selection (a cursor range) over it.
 * Words are separated by spaces and lines by '\n'; separators have no box. The quadrilaterals are
 * those of the selection, one per line.
 */
public class PDFText {

    /**
     * Where getOffset1 found a point: the character offset and its line.
     */
    public static class OffsetResult {
        public int offset = -1;
        public int lineIdx = -1;
    }

    /**
     * A run of characters that the page drew together, with their boxes.
     */
    static final class Sequence {
        /**
         * Parallel lists: entry i of each belongs to character i of chars.
         */
        final StringBuilder chars = new StringBuilder();
        final List<PDFQuadrilateral> quads = new ArrayList<PDFQuadrilateral>();
        final List<String> fonts = new ArrayList<String>();
        final List<Float> sizes = new ArrayList<Float>();

        void add(char c, PDFQuadrilateral q, String font, float size) {
            chars.append(c);
            quads.add(q);
            fonts.add(font);
            sizes.add(size);
        }
    }

    /**
     * Separators hold a null box, a null font and size 0, which is how other methods tell them
     * from drawn characters.
     */
    private final StringBuilder text = new StringBuilder();
    private final List<PDFQuadrilateral> boxes = new ArrayList<PDFQuadrilateral>();
    private final List<String> fonts = new ArrayList<String>();
    private final List<Float> sizes = new ArrayList<Float>();
    /**
     * Anchor of the selection; selEnd may lie before it, so readers use getSelectionStart and
     * getSelectionEnd.
     */
    private int selStart;
    private int selEnd;
    private List<PDFQuadrilateral> selection;

    public PDFText() {
    }

    final void addSequence(Sequence seq) {
        text.append(seq.chars);
        boxes.addAll(seq.quads);
        fonts.addAll(seq.fonts);
        sizes.addAll(seq.sizes);
        selection = null;
    }

    /**
     * No separator opens the text or directly follows a break.
     */
    final void addSeparator(char c) {
        if (text.length() == 0 || text.charAt(text.length() - 1) == '\n')
            return;
        // Runs of spaces collapse to one.
        if (c == ' ' && text.charAt(text.length() - 1) == ' ')
            return;
        // A break after a space takes that space's slot, so no line ends in a space; both carry
        // null boxes, so the lists need no change.
        if (c == '\n' && text.charAt(text.length() - 1) == ' ') {
            text.setCharAt(text.length() - 1, '\n');
            return;
        }
        text.append(c);
        boxes.add(null);
        fonts.add(null);
        sizes.add(0f);
    }

    /** Forgets the text (it is laid out again). */
    final void clear() {
        text.setLength(0);
        boxes.clear();
        fonts.clear();
        sizes.clear();
        selStart = selEnd = 0;
        selection = null;
    }

    public final int getLinesCount() {
        // One more than the number of breaks, so empty text still has one line.
        return getLineIndex(text.length()) + 1;
    }

    public final int length() {
        return text.length();
    }

    @Override
    public String toString() {
        return text.toString();
    }

    /**
     * The text from start to end; with formatting, also its paragraphs (lines) and font spans.
     */
    public final String extractText(int start, int end, PDFTextFormatting formatting) {
        // Clamping turns a reversed or out-of-range request into an empty string instead of an
        // exception.
        start = Math.max(0, Math.min(start, text.length()));
        end = Math.max(start, Math.min(end, text.length()));
        if (formatting != null) {
            formatting.clear();
            if (end > start)
                formatting.addParagraph();
            for (int i = start; i < end; i++) {
                // Each break opens a paragraph unless it ends the range: 'ab\ncd' gives two
                // paragraphs, 'ab\n' one. Spaces have a null font and add no span.
                if (text.charAt(i) == '\n' && i + 1 < end)
                    formatting.addParagraph();
                else if (fonts.get(i) != null)
                    formatting.addChar(fonts.get(i), sizes.get(i));
            }
        }
        return text.substring(start, end);
    }

    /**
     * The offset of the next occurrence of str at or after from, case ignored; -1 if none.
     */
    public final int indexOf(String str, int from) {
        // An empty pattern reports no match, where String.indexOf would match it at from.
        if (str == null || str.isEmpty())
            return -1;
        // Both sides use Locale.ROOT so matching does not follow the device language.
        return text.toString().toLowerCase(Locale.ROOT).indexOf(str.toLowerCase(Locale.ROOT), Math.max(0, from));
    }

    // selection

    public final void setCursor(int offset, boolean extend) {
        // Without extend the selection collapses to the offset; with it only selEnd moves.
        offset = Math.max(0, Math.min(offset, text.length()));
        if (!extend)
            selStart = offset;
        selEnd = offset;
        selection = null;
    }

    public final int getSelectionStart() {
        return Math.min(selStart, selEnd);
    }

    public final int getSelectionEnd() {
        return Math.max(selStart, selEnd);
    }

    private List<PDFQuadrilateral> selection() {
        if (selection == null) {
            selection = new ArrayList<PDFQuadrilateral>();
            PDFRect line = null;
            // Each line's character boxes are unioned; a break closes the rectangle, spaces are
            // skipped without closing it, and a line with no boxes adds nothing.
            for (int i = getSelectionStart(); i < getSelectionEnd(); i++) {
                PDFQuadrilateral q = boxes.get(i);
                if (q == null) {
                    if (text.charAt(i) == '\n' && line != null) {
                        selection.add(toQuad(line));
                        line = null;
                    }
                    continue;
                }
                if (line == null)
                    line = q.getBoundingBox();
                else
                    line.union(q.getBoundingBox());
            }
            // The last line has no closing break inside the range.
            if (line != null)
                selection.add(toQuad(line));
        }
        return selection;
    }

    /**
     * The smaller vertical edge becomes bottom, so the corners follow PDFQuadrilateral's order
     * however the rectangle stores its edges.
     */
    private static PDFQuadrilateral toQuad(PDFRect r) {
        return new PDFQuadrilateral(r.left(), Math.min(r.top(), r.bottom()), r.right(), Math.max(r.top(), r.bottom()));
    }

    public final int quadrilaterals() {
        return selection().size();
    }

    public final PDFQuadrilateral getQuadrilateral(int index) {
        return selection().get(index);
    }

    // lines

    public final int getLineIndex(int offset) {
        int line = 0;
        for (int i = 0; i < offset && i < text.length(); i++)
            if (text.charAt(i) == '\n')
                line++;
        return line;
    }

    public final int getLineStart(int line) {
        int pos = 0;
        for (int l = 0; l < line; l++) {
            int nl = text.indexOf("\n", pos);
            if (nl < 0)
                return text.length();
            pos = nl + 1;
        }
        return pos;
    }

    /**
     * The offset just past the line's last character, its '\n' left out.
     */
    public final int getLineEnd(int line) {
        int start = getLineStart(line);
        int nl = text.indexOf("\n", start);
        return nl < 0 ? text.length() : nl;
    }

    public final float getAvgCharHeight() {
        float sum = 0;
        int n = 0;
        // Separators are skipped and heights taken absolute, so either vertical order counts
        // alike; no boxes gives 0.
        for (PDFQuadrilateral q : boxes) {
            if (q != null) {
                PDFRect r = q.getBoundingBox();
                sum += Math.abs(r.height());
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    /**
     * The character whose box holds the point, or else the nearest one; -1 for no text.
     */
    public final int getOffset1(float x, float y, boolean nearest, OffsetResult result) {
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        // Squared distance to the box edge, 0 inside: a box over x 10..20 and a point at x 25
        // within its height give 25. The strict comparison keeps the earliest of equally near
        // characters.
        for (int i = 0; i < boxes.size(); i++) {
            PDFQuadrilateral q = boxes.get(i);
            if (q == null)
                continue;
            PDFRect r = q.getBoundingBox();
            float dx = x < r.left() ? r.left() - x : x > r.right() ? x - r.right() : 0;
            float lo = Math.min(r.top(), r.bottom()), hi = Math.max(r.top(), r.bottom());
            float dy = y < lo ? lo - y : y > hi ? y - hi : 0;
            float d = dx * dx + dy * dy;
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        // Without nearest, a point outside every box gives -1.
        if (best >= 0 && bestDist > 0 && !nearest)
            best = -1;
        if (result != null) {
            result.offset = best;
            result.lineIdx = best < 0 ? -1 : getLineIndex(best);
        }
        return best;
    }

    public final int getTextOffset(float x, float y, boolean nearest) {
        return getOffset1(x, y, true, null);
    }

    // sequences

    /**
     * Leaves out the characters whose box lies outside the rectangle (the page's crop box).
     */
    public final void cullSequences(PDFRect rect) {
        if (rect == null)
            return;
        float l = Math.min(rect.left(), rect.right()), r = Math.max(rect.left(), rect.right());
        float b = Math.min(rect.top(), rect.bottom()), t = Math.max(rect.top(), rect.bottom());
        List<Integer> kept = new ArrayList<Integer>();
        for (int i = 0; i < boxes.size(); i++) {
            PDFQuadrilateral q = boxes.get(i);
            // A character stays when its box centre lies in the rectangle, edges included;
            // separators have no box and always stay.
            if (q != null) {
                PDFRect box = q.getBoundingBox();
                float cx = (box.left() + box.right()) / 2, cy = (box.top() + box.bottom()) / 2;
                if (cx < l || cx > r || cy < b || cy > t)
                    continue;
            }
            kept.add(i);
        }
        rebuild(kept);
        // Offsets into the old text no longer apply, so the cursor returns to 0.
        selStart = selEnd = 0;
        selection = null;
    }

    /**
     * Keeps the characters at the given offsets, in that order; -1 puts a line break.
     */
    private void rebuild(List<Integer> kept) {
        // Built apart and then copied in, because the loop still reads the old lists by index.
        StringBuilder newText = new StringBuilder();
        List<PDFQuadrilateral> newBoxes = new ArrayList<PDFQuadrilateral>();
        List<String> newFonts = new ArrayList<String>();
        List<Float> newSizes = new ArrayList<Float>();
        for (int i : kept) {
            // A -1 becomes a break shaped as addSeparator makes one.
            newText.append(i < 0 ? '\n' : text.charAt(i));
            newBoxes.add(i < 0 ? null : boxes.get(i));
            newFonts.add(i < 0 ? null : fonts.get(i));
            newSizes.add(i < 0 ? 0f : sizes.get(i));
        }
        text.setLength(0);
        text.append(newText);
        boxes.clear();
        boxes.addAll(newBoxes);
        fonts.clear();
        fonts.addAll(newFonts);
        sizes.clear();
        sizes.addAll(newSizes);
    }

    /**
     * Orders the lines from the top of the page down (in the space the matrix maps to, y up).
     */
    public final void reorderSequencesGeographically(final PDFMatrix matrix) {
        // Collects [start, end) ranges without their breaks; start jumps past each break, so a
        // trailing break adds no empty line.
        List<int[]> lines = new ArrayList<int[]>();
        for (int line = 0, start = 0; start < text.length(); line++) {
            int end = getLineEnd(line);
            lines.add(new int[]{start, end});
            start = end + 1;
        }
        final float[] tops = new float[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            // A line's top is its first boxed character's upper-left corner mapped through the
            // matrix; NaN if it has none.
            tops[i] = Float.NaN;
            for (int c = lines.get(i)[0]; c < lines.get(i)[1]; c++) {
                if (boxes.get(c) != null) {
                    PDFPoint p = new PDFPoint(boxes.get(c).x2, boxes.get(c).y2);
                    p.convert(matrix);
                    tops[i] = p.y;
                    break;
                }
            }
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < lines.size(); i++)
            order.add(i);
        // Highest top first since y points up; NaN sorts as 0, and the stable sort keeps equal
        // tops in their old order.
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                float ta = Float.isNaN(tops[a]) ? 0 : tops[a], tb = Float.isNaN(tops[b]) ? 0 : tops[b];
                return Float.compare(tb, ta);
            }
        });
        // Old breaks are dropped; a -1 between lines writes a fresh one.
        List<Integer> kept = new ArrayList<Integer>();
        for (int i : order) {
            if (!kept.isEmpty())
                kept.add(-1);
            for (int c = lines.get(i)[0]; c < lines.get(i)[1]; c++)
                kept.add(c);
        }
        rebuild(kept);
        selection = null;
    }
}
