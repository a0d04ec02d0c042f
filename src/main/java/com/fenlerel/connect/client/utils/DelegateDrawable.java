/*
 * Wraps one inner drawable and passes drawing, bounds, alpha, color filter, opacity and size
 * queries on to it. With no inner drawable it draws nothing and reports itself as transparent. It
 * is also the inner drawable's callback, so the inner drawable's redraw and scheduling requests go
 * up to whatever holds this one.
 */
package com.fenlerel.connect.client.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws another drawable, which setDrawable may replace (the placeholder until an image loads).
 */
public class DelegateDrawable extends Drawable implements Drawable.Callback {
    private Drawable drawable;

    public DelegateDrawable(Drawable drawable) {
        setDrawable(drawable);
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Clearing the old drawable's callback stops it from redrawing this one after a swap. The new
     * drawable takes the current bounds at once, because onBoundsChange runs only when the bounds
     * change later.
     */
    public void setDrawable(Drawable drawable) {
        if (this.drawable != null)
            this.drawable.setCallback(null);
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            drawable.setBounds(getBounds());
        }
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null)
            drawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        // A value of -1 means no intrinsic size, so a view sizes an empty wrapper by its own
        // bounds.
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null)
            drawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null)
            drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null)
            drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
