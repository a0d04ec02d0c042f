package com.fenlerel.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** A label of at most two lines (a popup bar's button under its icon); a longer text ends in an ellipsis. */
public class TwoLineTextView extends TextView
{
    public TwoLineTextView(Context context)
    {
        this(context, null);
    }

    public TwoLineTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
