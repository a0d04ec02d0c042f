package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An item's picture with the premium badge (a paid feature) drawn at its top right corner.
 */
public class ImageViewWithBadge extends AppCompatImageView
{
    private Drawable premiumBadge;

    public ImageViewWithBadge(Context context)
    {
        super(context);
    }

    public ImageViewWithBadge(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** The badge, or null for none. */
    public void setPremiumBadge(Drawable badge)
    {
        if (premiumBadge != badge) {
            premiumBadge = badge;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (premiumBadge != null) {
            int w = premiumBadge.getIntrinsicWidth(), h = premiumBadge.getIntrinsicHeight();
            premiumBadge.setBounds(getWidth() - w, 0, getWidth(), h);
            premiumBadge.draw(canvas);
        }
    }
}
