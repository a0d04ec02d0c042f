package com.fenlerel.edittext;

import android.content.Context;
import android.util.AttributeSet;

/** A text view of the editor the user can type into. */
public class EditableTextView extends TextView
{
    public EditableTextView(Context context)
    {
        super(context);
    }

    public EditableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditableTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
