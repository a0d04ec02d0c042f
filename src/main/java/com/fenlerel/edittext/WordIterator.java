package com.fenlerel.edittext;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Finds the word around a position of a text: its beginning and end, or -1 where the position is
 * not in or next to a word.
 */
public final class WordIterator
{
    private final BreakIterator iterator;
    private String text = "";
    private int offset;

    public WordIterator()
    {
        this(Locale.getDefault());
    }

    public WordIterator(Locale locale)
    {
        iterator = BreakIterator.getWordInstance(locale != null ? locale : Locale.getDefault());
    }

    /** The part [start, end) of the text is searched, widened by a margin for the words at its ends. */
    public void setCharSequence(CharSequence chars, int start, int end)
    {
        int from = Math.max(0, start - 50);
        int to = Math.min(chars.length(), end + 50);
        offset = from;
        text = chars.subSequence(from, to).toString();
        iterator.setText(text);
    }

    /** The beginning of the word the position is in or at the end of, or -1. */
    public int getBeginning(int position)
    {
        int p = position - offset;
        if (p < 0 || p > text.length())
            return -1;
        if (isWordChar(p))
            return (iterator.isBoundary(p) ? p : iterator.preceding(p)) + offset;
        if (isWordChar(p - 1))
            return iterator.preceding(p) + offset;
        return -1;
    }

    /** The end of the word the position is in or at the beginning of, or -1. */
    public int getEnd(int position)
    {
        int p = position - offset;
        if (p < 0 || p > text.length())
            return -1;
        if (isWordChar(p - 1))
            return (iterator.isBoundary(p) ? p : iterator.following(p)) + offset;
        if (isWordChar(p))
            return iterator.following(p) + offset;
        return -1;
    }

    private boolean isWordChar(int p)
    {
        return p >= 0 && p < text.length() && Character.isLetterOrDigit(text.codePointAt(p));
    }
}
