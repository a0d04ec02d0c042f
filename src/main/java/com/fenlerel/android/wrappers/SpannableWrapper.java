package com.fenlerel.android.wrappers;

import android.text.SpannableStringBuilder;

/** Editable text with spans, made from a shape's text. */
public class SpannableWrapper extends SpannableStringBuilder implements WrappedSpannable
{
    public SpannableWrapper()
    {
    }

    public SpannableWrapper(CharSequence text)
    {
        super(text);
    }
}
