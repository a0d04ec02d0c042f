/*
 * An AppCompatEditText with no behaviour of its own; the three constructors only forward to the
 * parent, which lets the layout inflater create it from XML with attributes and a default style.
 */
package com.dalnevia.libfilemng.fragment;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The search field of the browser's toolbar.
 */
public class LocalSearchEditText extends AppCompatEditText {

    public LocalSearchEditText(Context context) {
        super(context);
    }

    public LocalSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalSearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
