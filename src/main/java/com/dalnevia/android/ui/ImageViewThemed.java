/*
 * An ImageView whose image can be tinted white, or have its colour filter removed.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose icon can be drawn all white (on dark or coloured backgrounds).
 */
public class ImageViewThemed extends ImageView {

    public ImageViewThemed(Context context) {
        super(context);
    }

    public ImageViewThemed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewThemed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMakeWhite(boolean makeWhite) {
        // SRC_IN paints white wherever the image is opaque and keeps transparent parts clear.
        // false removes any colour filter on the view.
        if (makeWhite)
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        else
            clearColorFilter();
    }
}
