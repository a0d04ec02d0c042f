package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * The scrolling block of the chart dialog's series rows; setTextColor gives its rows
 * (SeriesItemView) the colour of the dialog's text.
 */
public class BlockScrollView extends ScrollView {

    public BlockScrollView(Context context) {
        super(context);
    }

    public BlockScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextColor(int color) {
        setTextColor(this, color);
    }

    private static void setTextColor(ViewGroup group, int color) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SeriesItemView) {
                ((SeriesItemView) child).setTextColor(color);
            } else if (child instanceof ViewGroup) {
                setTextColor((ViewGroup) child, color);
            }
        }
    }
}
