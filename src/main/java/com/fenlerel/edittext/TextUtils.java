package com.fenlerel.edittext;

import android.text.Spanned;
import android.util.Printer;

/** Text helpers of the editor. */
public final class TextUtils
{
    private TextUtils()
    {
    }

    public static boolean isEmpty(CharSequence text)
    {
        return text == null || text.length() == 0;
    }

    /** A range [start, end) in one long: start in the high half. */
    public static long packRangeInLong(int start, int end)
    {
        return (((long) start) << 32) | (end & 0xFFFFFFFFL);
    }

    public static int unpackRangeStart(long range)
    {
        return (int) (range >>> 32);
    }

    public static int unpackRangeEnd(long range)
    {
        return (int) (range & 0xFFFFFFFFL);
    }

    /** The text with the characters HTML gives a meaning to written as entities. */
    public static String htmlEncode(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Prints every span of the text with its range, each line after the prefix. */
    public static void dumpSpans(CharSequence text, Printer printer, String prefix)
    {
        if (!(text instanceof Spanned))
        {
            printer.println(prefix + text + ": (no spans)");
            return;
        }
        Spanned spanned = (Spanned) text;
        for (Object span : spanned.getSpans(0, text.length(), Object.class))
            printer.println(prefix + span.getClass().getSimpleName() + " [" + spanned.getSpanStart(span) + ", "
                    + spanned.getSpanEnd(span) + ")");
    }
}
