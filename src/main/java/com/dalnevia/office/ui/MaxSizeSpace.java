package com.dalnevia.office.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.Space;
import android.util.AttributeSet;

import com.fenlerel.office.common.R;

/**
 * A {@code Space} that does not grow larger than a specified size.
 */
public class MaxSizeSpace extends Space {

    private int maxHeight;
    private int maxWidth;

    public MaxSizeSpace(Context context) {
        this(context, null);
    }

    public MaxSizeSpace(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MaxSizeSpace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.MaxSizeSpace);
        // A missing attribute means no cap, since Integer.MAX_VALUE exceeds any parent size.
        maxHeight = attributes.getDimensionPixelSize(R.styleable.MaxSizeSpace_maxHeight,
                Integer.MAX_VALUE);
        maxWidth = attributes.getDimensionPixelSize(R.styleable.MaxSizeSpace_maxWidth, Integer.MAX_VALUE);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveMeasuredSize(widthMeasureSpec, maxWidth),
                resolveMeasuredSize(heightMeasureSpec, maxHeight));
    }

    private static int resolveMeasuredSize(int measureSpec, int maxSize) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // AT_MOST and EXACTLY are both capped by the parent size and the max, so even an exact
        // size can shrink. UNSPECIFIED returns the max, or zero when no max is set.
        if (mode == MeasureSpec.AT_MOST ||
                (mode != MeasureSpec.UNSPECIFIED && mode == MeasureSpec.EXACTLY)) {
            return Math.min(maxSize, size);
        }
        return maxSize == Integer.MAX_VALUE ? 0 : maxSize;
    }
}
