/*
 * TextView subclass that swaps its measure specs, so its measured width is bounded by the height
 * given by the parent, and its measured height by the width.
 */
package com.dalnevia.libfilemng;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is passed as the width and the width spec as the height, which swaps the
        // measured dimensions.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    }
}
