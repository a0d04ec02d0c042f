package com.dalnevia.office.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Turns stored text values into the objects they stand for.
 */
public final class ValueFormatter
{
    private ValueFormatter()
    {
    }

    /**
     * Joins the names of a list of people into one text ("A, B, C"). The entry that is the user
     * (isSelf) is left out.
     */
    public abstract static class ListJoiner
    {
        public abstract boolean isSelf(Object o);

        public abstract String getName(Object o);

        public final String join(java.util.List<?> list)
        {
            StringBuilder sb = new StringBuilder();
            for (Object o : list)
            {
                if (isSelf(o))
                    continue;
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(getName(o));
            }
            return sb.toString();
        }
    }

    /** The uri the text names; null for null or empty text. */
    public static Uri toUri(String text)
    {
        return TextUtils.isEmpty(text) ? null : Uri.parse(text);
    }

    /**
     * A Unicode character name as a title: "LATIN SMALL LETTER A" gives "Latin Small Letter A".
     */
    public static String formatName(String name)
    {
        StringBuilder sb = new StringBuilder(name.length());
        boolean wordStart = true;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            sb.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            wordStart = c == ' ' || c == '-';
        }
        return sb.toString();
    }

    /** The values one a line. */
    public static String join(String[] values)
    {
        StringBuilder sb = new StringBuilder();
        for (String value : values)
            sb.append(value).append('\n');
        return sb.toString();
    }

    /** Compares two texts, null first. */
    public static int compare(String a, String b)
        {
        if (a == null || b == null)
            return a == b ? 0 : (a == null ? -1 : 1);
        return a.compareTo(b);
        }
    
    /** ValueFormatter.replace: the case of the letters must match. */
    public static final int MATCH_CASE = 1;
    /** ValueFormatter.replace: the query must be the whole text. */
    public static final int WHOLE_CELL = 2;

    /**
     * The text with each occurrence of the query replaced (the whole text only, with WHOLE_CELL);
     * the replacements made are added to count.
     */
    public static String replace(String text, String query, String replacement, int options, com.dalnevia.office.util.Counter count)
    {
        if (query == null || query.length() == 0)
            return text;
        boolean matchCase = (options & MATCH_CASE) != 0;
        if ((options & WHOLE_CELL) != 0)
        {
            boolean same = matchCase ? text.equals(query) : text.equalsIgnoreCase(query);
            if (same)
                count.value++;
            return same ? replacement : text;
        }
        StringBuilder result = new StringBuilder();
        int from = 0;
        int at;
        while ((at = indexOf(text, query, from, matchCase, true)) >= 0)
        {
            result.append(text, from, at).append(replacement);
            from = at + query.length();
            count.value++;
        }
        return result.append(text.substring(from)).toString();
    }

    /** The first index at or after from (forward), else the last at or before it, where query occurs in text; -1 if none. */
    public static int indexOf(String text, String query, int from, boolean matchCase, boolean forward)
    {
        for (int i = forward ? from : Math.min(from, text.length() - query.length()); i >= 0 && i <= text.length() - query.length(); i += forward ? 1 : -1)
            if (text.regionMatches(!matchCase, i, query, 0, query.length()))
                return i;
        return -1;
    }
}
