package com.dalnevia.android.ui.slowstufflist;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView that tells a listener its size once it is laid out, so thumbnails can be made to fit.
 */
public class SizeTellingImageView extends AppCompatImageView {
    public interface SizeListener {
        void onSizeMeasured(int width, int height, SizeTellingImageView view);
    }

    private SizeListener sizeListener;

    public SizeTellingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageViewSizeListener(SizeListener listener) {
        this.sizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null && w > 0 && h > 0) {
            sizeListener.onSizeMeasured(w, h, this);
        }
    }
}
