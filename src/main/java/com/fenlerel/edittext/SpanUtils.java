package com.fenlerel.edittext;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the format spans of edited text in order: the run spans cover the text end to end without
 * overlapping, and each paragraph (up to and with its line break) has one paragraph span. Spans
 * are set exclusive at their start and inclusive at their end, so typed text takes the look of the
 * text before it.
 */
public final class SpanUtils
{
    private static final int FLAGS = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;

    private SpanUtils()
    {
    }

    /** The spans of a type over [start, end), in the order of their starts. */
    public static <T> T[] getSpans(Spanned text, Class<T> type, int start, int end)
    {
        final Spanned spanned = text;
        T[] spans = text.getSpans(start, end, type);
        Arrays.sort(spans, new Comparator<T>() {
            @Override
            public int compare(T a, T b)
            {
                return spanned.getSpanStart(a) - spanned.getSpanStart(b);
            }
        });
        return spans;
    }

    /**
     * The span of a type at a position: the one the position ends or lies inside of, else the one
     * starting there; null when none.
     */
    public static <T> T getSpanAt(Spanned text, int position, Class<T> type)
    {
        T starting = null;
        for (T span : getSpans(text, type, Math.max(0, position - 1), Math.min(text.length(), position + 1)))
        {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (start < position && position <= end)
                return span;
            if (start == position && starting == null)
                starting = span;
        }
        if (starting == null && text.length() == 0)
        {
            T[] all = text.getSpans(0, 0, type);
            if (all.length > 0)
                starting = all[0];
        }
        return starting;
    }

    /** Sets a span at a position, empty and growing with the text typed there. */
    public static void attachSpan(Spannable text, Object span, int position)
    {
        text.setSpan(span, position, position, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    public static void removeSpans(Spannable text, Class<?> type)
    {
        for (Object span : text.getSpans(0, text.length(), type))
            text.removeSpan(span);
    }

    /** Removes empty format spans; empty text keeps one run and one paragraph span for its look. */
    public static void removeEmptySpans(Spannable text)
    {
        removeEmpty(text, RunSpan.class);
        removeEmpty(text, ParagraphSpan.class);
    }

    private static void removeEmpty(Spannable text, Class<?> type)
    {
        Object[] spans = text.getSpans(0, text.length(), type);
        boolean keepOne = text.length() == 0;
        for (Object span : spans)
        {
            if (text.getSpanStart(span) != text.getSpanEnd(span))
                continue;
            if (keepOne)
            {
                keepOne = false;
                continue;
            }
            text.removeSpan(span);
        }
    }

    /** Cuts the spans of a type at the positions, the part after each cut a copy of the span. */
    public static void splitSpans(Spannable text, Class<? extends FormatSpan> type, int[] positions)
    {
        for (int position : positions)
        {
            for (FormatSpan span : text.getSpans(position, position, type))
            {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                if (start < position && position < end)
                {
                    text.setSpan(span, start, position, FLAGS);
                    text.setSpan(span.copy(), position, end, FLAGS);
                }
            }
        }
    }

    /**
     * Makes the run spans cover the text once: where two overlap, the later starting one keeps the
     * text (what was typed into a pending look); text no span covers takes the span before it.
     */
    public static void normalizeRunSpans(Spannable text)
    {
        int length = text.length();
        RunSpan[] spans = getSpans(text, RunSpan.class, 0, length);
        if (spans.length == 0)
            return;
        // owner of each character: the span starting last among those covering it
        RunSpan[] owner = new RunSpan[length];
        for (RunSpan span : spans)
        {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            for (int i = start; i < end && i < length; i++)
                if (owner[i] == null || text.getSpanStart(owner[i]) <= start)
                    owner[i] = span;
        }
        for (int i = 0; i < length; i++)
            if (owner[i] == null)
                owner[i] = i > 0 ? owner[i - 1] : null;
        for (int i = length - 1; i >= 0; i--)
            if (owner[i] == null)
                owner[i] = i + 1 < length ? owner[i + 1] : spans[0];
        applyRanges(text, owner, spans);
    }

    /** Sets each span over the characters it owns; a span owning separate pieces is copied for all but the first. */
    private static void applyRanges(Spannable text, FormatSpan[] owner, FormatSpan[] spans)
    {
        int length = owner.length;
        Map<FormatSpan, Boolean> placed = new IdentityHashMap<FormatSpan, Boolean>();
        int i = 0;
        while (i < length)
        {
            FormatSpan span = owner[i];
            int j = i;
            while (j < length && owner[j] == span)
                j++;
            FormatSpan target = placed.containsKey(span) ? span.copy() : span;
            placed.put(span, Boolean.TRUE);
            text.setSpan(target, i, j, FLAGS);
            i = j;
        }
        for (FormatSpan span : spans)
            if (!placed.containsKey(span) && length > 0)
                text.removeSpan(span);
    }

    /** Joins neighbouring run spans of the same look. */
    public static void mergeRunSpans(Spannable text)
    {
        RunSpan[] spans = getSpans(text, RunSpan.class, 0, text.length());
        for (int i = 1; i < spans.length; i++)
        {
            RunSpan before = spans[i - 1];
            RunSpan span = spans[i];
            int end = text.getSpanEnd(before);
            if (end == text.getSpanStart(span) && end > text.getSpanStart(before) && sameLook(before, span)
                    && (end == 0 || text.charAt(end - 1) != '\n'))
            {
                int spanEnd = text.getSpanEnd(span);
                text.removeSpan(span);
                text.setSpan(before, text.getSpanStart(before), spanEnd, FLAGS);
                spans[i] = before;
            }
        }
    }

    private static boolean sameLook(RunSpan a, RunSpan b)
    {
        return a.getStyle()._props._props[1].equals(b.getStyle()._props._props[1])
                && a.getStyle().i() == b.getStyle().i();
    }

    /**
     * Gives each paragraph one paragraph span over its text and line break: the span at the
     * paragraph's start (a paragraph made by a line break takes a copy of its former paragraph's).
     */
    public static void normalizeParagraphSpans(Spannable text)
    {
        int length = text.length();
        ParagraphSpan[] spans = getSpans(text, ParagraphSpan.class, 0, length);
        if (spans.length == 0)
            return;
        List<int[]> paragraphs = new ArrayList<int[]>();
        int start = 0;
        for (int i = 0; i < length; i++)
        {
            if (text.charAt(i) == '\n')
            {
                paragraphs.add(new int[] {start, i + 1});
                start = i + 1;
            }
        }
        if (start < length || paragraphs.isEmpty())
            paragraphs.add(new int[] {start, length});
        Map<FormatSpan, Boolean> used = new IdentityHashMap<FormatSpan, Boolean>();
        ParagraphSpan previous = spans[0];
        List<Object[]> placement = new ArrayList<Object[]>();
        for (int[] paragraph : paragraphs)
        {
            ParagraphSpan chosen = null;
            for (ParagraphSpan span : spans)
            {
                int s = text.getSpanStart(span);
                int e = text.getSpanEnd(span);
                boolean covers = s <= paragraph[0] && (paragraph[0] < e || (s == e && s == paragraph[0]));
                if (covers && (chosen == null || s >= text.getSpanStart(chosen)))
                    chosen = span;
            }
            if (chosen == null)
                chosen = previous;
            ParagraphSpan target = used.containsKey(chosen) ? chosen.copy() : chosen;
            used.put(chosen, Boolean.TRUE);
            placement.add(new Object[] {target, paragraph});
            previous = chosen;
        }
        for (ParagraphSpan span : spans)
            if (!used.containsKey(span))
                text.removeSpan(span);
        for (Object[] p : placement)
        {
            int[] range = (int[]) p[1];
            text.setSpan(p[0], range[0], range[1], FLAGS);
        }
    }

    /** A copy of [start, end) of the text with copies of its format spans. */
    public static Spannable copyRange(Spannable text, int start, int end)
    {
        int from = Math.max(0, Math.min(start, end));
        int to = Math.min(text.length(), Math.max(start, end));
        SpannableStringBuilder copy = new SpannableStringBuilder(text.subSequence(from, to).toString());
        for (Object span : text.getSpans(from, to, Object.class))
        {
            int s = Math.max(from, text.getSpanStart(span)) - from;
            int e = Math.min(to, text.getSpanEnd(span)) - from;
            if (e < s || (e == s && to > from))
                continue;
            if (span instanceof FormatSpan)
                copy.setSpan(((FormatSpan) span).copy(), s, e, FLAGS);
            else if (span instanceof HyperlinkSpan)
                copy.setSpan(span, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return copy;
    }

    public static Spannable subSpannable(Spannable text, int start, int end)
    {
        return copyRange(text, start, end);
    }

    /** Removes [start, end) from the text and gives it back with its spans. */
    public static Spannable cutRange(Editable text, int start, int end)
    {
        Spannable cut = copyRange(text, start, end);
        text.delete(Math.max(0, Math.min(start, end)), Math.min(text.length(), Math.max(start, end)));
        return cut;
    }

    /** Puts the text with its spans in the place of [start, end) of another. */
    public static void replaceRange(Spannable source, Editable text, int start, int end)
    {
        int from = Math.max(0, Math.min(start, end));
        int to = Math.min(text.length(), Math.max(start, end));
        text.replace(from, to, source);
        normalizeRunSpans(text);
        normalizeParagraphSpans(text);
    }
}
