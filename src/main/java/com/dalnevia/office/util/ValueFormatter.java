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

    /** The uri the text names; null for null or empty text. */
    public static Uri toUri(String text)
    {
        return TextUtils.isEmpty(text) ? null : Uri.parse(text);
    }
}
