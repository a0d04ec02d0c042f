package com.dalnevia.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.AdapterView;

/**
 * The toolbar's spinner: its selection can be set without telling the listener, and its drop-down
 * can be as wide as its widest item (dropDownWidth, -1 until measured).
 */
public class SpinnerPro extends AppCompatSpinner
{
    /** An adapter whose items report their own selection to the given listener. */
    public interface SelectionListenerAdapter
    {
        void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener);
    }

    /** An adapter whose drop-down is as wide as its widest item. */
    public interface AutoWidthAdapter
    {
    }

    protected int dropDownWidth = -1;
    protected final Rect backgroundPadding = new Rect();

    public SpinnerPro(Context context)
    {
        super(context);
    }

    public SpinnerPro(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SpinnerPro(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /** Selects the position as the program's own change (subclasses keep it from the listener). */
    public void setSelectionWONotify(int position)
    {
        setSelection(position);
    }
}
