package com.fenlerel.pdf.ui.text;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFText;

/**
 * The selection of a text together with what its cursors need: the anchor the selection grows
 * from, which end the user moves, the corners of both ends and the caret, in view coordinates
 * (through matrix, from the text's own coordinates, which the methods' points are in).
 */
public class SelectionHandles extends TextSelection
{
    /** Maps the text's coordinates to the view's; identity while null. */
    public PDFMatrix matrix;
    /** The end the caret is at (an empty or extended selection's moving end). */
    public boolean cursorAtStart;
    /** The end the user drags: the start (true) or the end. */
    public boolean startSelected;
    public int anchorStart;
    public int anchorEnd;
    /** Bottom and top of the selection's first character, and of its last one. */
    public final Point startPoint1 = new Point();
    public final Point startPoint2 = new Point();
    public final Point endPoint1 = new Point();
    public final Point endPoint2 = new Point();
    /** Top and bottom of the caret. */
    public final PointF cursorTop = new PointF();
    public final PointF cursorBottom = new PointF();
    /** The box of the whole text in view coordinates. */
    public final RectF bounds = new RectF();

    public SelectionHandles(PDFText text)
    {
        super(text);
        start = text.getSelectionStart();
        end = text.getSelectionEnd();
        anchorStart = start;
        anchorEnd = end;
    }

    /** Puts the selection back into the text (after its cursor was used to measure other ranges). */
    public final void restoreTextSelection()
    {
        text.setCursor(cursorAtStart ? end : start, false);
        text.setCursor(cursorAtStart ? start : end, true);
    }

    public final void setSelection(int from, int to)
    {
        select(from, to);
    }

    public final void select(int from, int to)
    {
        int length = text.length();
        from = Math.max(0, Math.min(from, length));
        to = Math.max(0, Math.min(to, length));
        start = Math.min(from, to);
        end = Math.max(from, to);
        anchorStart = start;
        anchorEnd = end;
        cursorAtStart = to < from;
        restoreTextSelection();
        updateLayout();
    }

    /** Selects the word at the point; false when no text lies there. */
    public final boolean hitTest(float x, float y)
    {
        int offset = text.getOffset1(x, y, false, null);
        if (offset < 0)
            return false;
        String s = text.extractText(0, text.length(), null);
        int from = offset, to = offset;
        while (from > 0 && Character.isLetterOrDigit(s.charAt(from - 1)))
            from--;
        while (to < s.length() && Character.isLetterOrDigit(s.charAt(to)))
            to++;
        if (to == from)
            to = Math.min(from + 1, s.length());
        select(from, to);
        return true;
    }

    /**
     * Puts the caret (or with extend the moving end) at the character nearest the point. Bit 1 of
     * the result: the point was on the text.
     */
    public final int setCursorAt(float x, float y, boolean extend, boolean nearest)
    {
        int offset = caretOffset(x, y, nearest);
        if (offset < 0)
            return 0;
        if (extend)
            select(cursorAtStart ? end : start, offset);
        else
            select(offset, offset);
        return text.getOffset1(x, y, false, null) >= 0 ? 1 : 0;
    }

    /** Moves the start (moveStart) or end of the selection to the point; the other end stays. */
    public final void moveCursor(float x, float y, boolean nearest, boolean moveStart)
    {
        int offset = caretOffset(x, y, nearest);
        if (offset < 0)
            return;
        startSelected = moveStart;
        if (moveStart)
            select(Math.min(offset, anchorEnd), anchorEnd);
        else
            select(anchorStart, Math.max(offset, anchorStart));
        startSelected = moveStart;
    }

    /** Moves the selected end by steps characters (or words); false when it cannot move. */
    public final boolean extend(int steps, boolean forward, boolean byWord)
    {
        int position = startSelected ? start : end;
        String s = text.extractText(0, text.length(), null);
        for (int i = 0; i < steps; i++)
        {
            int next = forward ? position + 1 : position - 1;
            if (byWord)
            {
                next = position;
                if (forward)
                {
                    while (next < s.length() && !Character.isLetterOrDigit(s.charAt(next)))
                        next++;
                    while (next < s.length() && Character.isLetterOrDigit(s.charAt(next)))
                        next++;
                }
                else
                {
                    while (next > 0 && !Character.isLetterOrDigit(s.charAt(next - 1)))
                        next--;
                    while (next > 0 && Character.isLetterOrDigit(s.charAt(next - 1)))
                        next--;
                }
            }
            if (next < 0 || next > s.length() || next == position)
                return i > 0;
            position = next;
        }
        boolean moveStart = startSelected;
        if (moveStart)
            select(Math.min(position, end), end);
        else
            select(start, Math.max(position, start));
        startSelected = moveStart;
        return true;
    }

    /** The caret's offset for a point: before or after the character there, by its half. */
    private int caretOffset(float x, float y, boolean nearest)
    {
        PDFText.OffsetResult result = new PDFText.OffsetResult();
        int offset = text.getOffset1(x, y, nearest, result);
        if (offset < 0)
            return text.length() == 0 ? 0 : -1;
        PDFRect box = charBox(offset);
        if (box != null && x > (box.left() + box.right()) / 2)
            offset++;
        return offset;
    }

    private PDFRect charBox(int offset)
    {
        if (offset < 0 || offset >= text.length())
            return null;
        text.setCursor(offset, false);
        text.setCursor(offset + 1, true);
        PDFRect box = text.quadrilaterals() > 0 ? text.getQuadrilateral(0).getBoundingBox() : null;
        restoreTextSelection();
        return box;
    }

    private void toView(float x, float y, Point out)
    {
        PDFPoint p = new PDFPoint(x, y);
        if (matrix != null)
            p.convert(matrix);
        out.set((int) p.x, (int) p.y);
    }

    /** Computes the ends' and the caret's corners again (after the text, matrix or selection changed). */
    public final void updateLayout()
    {
        restoreTextSelection();
        int count = text.quadrilaterals();
        if (count > 0)
        {
            PDFQuadrilateral first = text.getQuadrilateral(0);
            PDFQuadrilateral last = text.getQuadrilateral(count - 1);
            toView(first.x1, first.y1, startPoint1);
            toView(first.x2, first.y2, startPoint2);
            toView(last.x4, last.y4, endPoint1);
            toView(last.x3, last.y3, endPoint2);
        }
        else
        {
            updateCursorPosition(null);
            startPoint1.set((int) cursorBottom.x, (int) cursorBottom.y);
            startPoint2.set((int) cursorTop.x, (int) cursorTop.y);
            endPoint1.set(startPoint1.x, startPoint1.y);
            endPoint2.set(startPoint2.x, startPoint2.y);
        }
        startPoint.set(startPoint1.x, startPoint1.y);
        endPoint.set(endPoint1.x, endPoint1.y);
        if (text.length() > 0)
        {
            text.setCursor(0, false);
            text.setCursor(text.length(), true);
            bounds.setEmpty();
            Point a = new Point(), b = new Point();
            for (int i = 0; i < text.quadrilaterals(); i++)
            {
                PDFRect r = text.getQuadrilateral(i).getBoundingBox();
                toView(r.left(), r.top(), a);
                toView(r.right(), r.bottom(), b);
                bounds.union(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
            }
            restoreTextSelection();
        }
    }

    /** Puts the caret at the moving end of the selection; a matrix given replaces the current one. */
    public final void updateCursorPosition(PDFMatrix m)
    {
        if (m != null)
            matrix = m;
        int offset = cursorAtStart ? start : end;
        PDFRect box = charBox(offset);
        float x, top, bottom;
        if (box != null)
        {
            x = box.left();
        }
        else if ((box = charBox(offset - 1)) != null)
        {
            x = box.right();
        }
        else
        {
            PDFPoint p = new PDFPoint(0, 0);
            if (matrix != null)
                p.convert(matrix);
            cursorTop.set(p.x, p.y);
            cursorBottom.set(p.x, p.y);
            return;
        }
        top = Math.max(box.top(), box.bottom());
        bottom = Math.min(box.top(), box.bottom());
        PDFPoint t = new PDFPoint(x, top), b = new PDFPoint(x, bottom);
        if (matrix != null)
        {
            t.convert(matrix);
            b.convert(matrix);
        }
        if (t.y > b.y)
        {
            PDFPoint swap = t;
            t = b;
            b = swap;
        }
        cursorTop.set(t.x, t.y);
        cursorBottom.set(b.x, b.y);
    }

    /** Where a caret split between two lines shows its second half; null: it is not split. */
    public final PointF getSecondCursorTop()
    {
        return null;
    }

    public final PointF getSecondCursorBottom()
    {
        return null;
    }
}
