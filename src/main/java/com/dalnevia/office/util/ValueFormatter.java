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
    }
