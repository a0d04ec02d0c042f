/*
 * Draws a fast-scroll thumb for a ScrollContainer and lets the user drag it. Scroll calls store
 * the offset and range, scaled by scaleFactor, and keep the thumb shown for SHOW_TIME ms.
 * layoutThumb turns those values into thumbBounds on a track that runs along the view's height
 * below topInset (vertical) or along its width. draw paints the thumb at those bounds.
 * onTouchEvent maps a drag back to an offset and passes it to the container's setScrollPosition.
 * The thumb stays hidden until setViewSize or onSizeChanged supplies a size.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * A thumb at the side (vertical) or bottom (horizontal) of a scrolling view that shows where the
 * view is scrolled to and can be dragged to scroll it. It shows while the view scrolls and for a
 * while after, or always.
 */
public class FastScrollerV2
{
    public enum Type
    {
        Vertical, Horizontal
    }

    /**
     * How long, in ms, the thumb stays shown after the last scroll or after a drag ends.
     */
    private static final long SHOW_TIME = 1500L;

    private final ScrollContainer container;
    private final Type type;
    private final Drawable thumb;
    private final Drawable thumbPressed;
    private final Rect thumbBounds = new Rect();
    private int viewWidth;
    private int viewHeight;
    private int topInset;
    /**
     * position and range are in scaled units; range is the whole content length on the axis.
     */
    private int position;
    private int range;
    private boolean dragging;
    /**
     * The distance from the thumb's leading edge to the finger at ACTION_DOWN, kept so that the
     * thumb does not jump under the finger.
     */
    private float dragOffset;
    /**
     * The uptimeMillis time until which the thumb stays shown.
     */
    private long shownUntil;

    /** Opacity of the thumb, 0..1. */
    public float thumbAlpha = 1f;
    /**
     * Keeps the thumb drawn whenever the content can scroll, with no timeout.
     */
    public boolean alwaysVisible;
    /** Multiplies the scroll offsets the container reports. */
    public float scaleFactor = 1f;
    /** The container's offsets are read from it rather than kept from the scroll calls. */
    public boolean newApiEnabled;

    public FastScrollerV2(Context context, ScrollContainer container, Type type, int thumbResource, int thumbPressedResource)
    {
        this.container = container;
        this.type = type;
        this.thumb = context.getResources().getDrawable(thumbResource);
        this.thumbPressed = context.getResources().getDrawable(thumbPressedResource);
    }

    public void setViewSize(int width, int height)
    {
        viewWidth = width;
        viewHeight = height;
        layoutThumb();
    }

    public void onSizeChanged(int width, int height)
    {
        setViewSize(width, height);
    }

    /** The top part of the view the track stays below (a toolbar over the content). */
    public void setTopInset(int inset)
    {
        // A negative inset counts as 0.
        topInset = Math.max(0, inset);
        layoutThumb();
    }

    /** The view scrolled: its offset, visible extent and whole range on the scroller's axis. */
    public void setScrollPosition(int offset, int extent, int scrollRange)
    {
        // extent is not read; the visible size is taken from the view size instead.
        position = (int) (offset * scaleFactor);
        range = (int) (scrollRange * scaleFactor);
        shownUntil = SystemClock.uptimeMillis() + SHOW_TIME;
        layoutThumb();
    }

    public void onScroll(int offset, int extent, int scrollRange)
    {
        setScrollPosition(offset, extent, scrollRange);
    }

    private int extent()
    {
        // The length of the track: for vertical, the height below the inset; the horizontal track
        // has no inset.
        return type == Type.Vertical ? viewHeight - topInset : viewWidth;
    }

    private boolean scrollable()
    {
        int visible = type == Type.Vertical ? viewHeight : viewWidth;
        // The thumb is hidden when the content fits, and while no size is known (visible 0).
        return range > visible && visible > 0;
    }

    private void layoutThumb()
    {
        // With newApiEnabled, the container's own offset and range replace the values from the
        // scroll calls, still scaled.
        if (newApiEnabled)
        {
            position = (int) ((type == Type.Vertical ? container.computeVerticalScrollOffset()
                    : container.computeHorizontalScrollOffset()) * scaleFactor);
            range = (int) ((type == Type.Vertical ? container.computeVerticalScrollRange()
                    : container.computeHorizontalScrollRange()) * scaleFactor);
        }
        int track = extent();
        int length = type == Type.Vertical ? thumb.getIntrinsicHeight() : thumb.getIntrinsicWidth();
        int depth = type == Type.Vertical ? thumb.getIntrinsicWidth() : thumb.getIntrinsicHeight();
        int visible = type == Type.Vertical ? viewHeight : viewWidth;
        // Kept at least 1 so that the division below never divides by zero when range is at most
        // visible.
        int maxScroll = Math.max(1, range - visible);
        // Example: track 1000, length 100, range 3000, visible 1000 gives maxScroll 2000; position
        // 1000 gives 0.5, so at = round(900 × 0.5) = 450.
        int at = Math.round((track - length) * Math.max(0f, Math.min(1f, position / (float) maxScroll)));
        // A vertical thumb sits against the right edge and a horizontal one against the bottom
        // edge; its thickness is the drawable's intrinsic size across the axis.
        if (type == Type.Vertical)
            thumbBounds.set(viewWidth - depth, topInset + at, viewWidth, topInset + at + length);
        else
            thumbBounds.set(at, viewHeight - depth, at + length, viewHeight);
    }

    private boolean isShown()
    {
        return scrollable() && (alwaysVisible || dragging || SystemClock.uptimeMillis() < shownUntil);
    }

    public void draw(Canvas canvas)
    {
        if (!isShown())
            return;
        // Both drawables share bounds that come from the normal thumb's intrinsic size.
        Drawable d = dragging ? thumbPressed : thumb;
        d.setBounds(thumbBounds);
        // thumbAlpha in 0..1 maps to a Drawable alpha of 0..255.
        d.setAlpha(Math.round(255 * thumbAlpha));
        d.draw(canvas);
    }

    /** Drags the thumb; true while the touch is the scroller's. */
    public boolean onTouchEvent(MotionEvent event)
    {
        float along = type == Type.Vertical ? event.getY() : event.getX();
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Only a down inside the shown thumb starts a drag; any other down returns false
                // and is left to the host.
                if (isShown() && thumbBounds.contains((int) event.getX(), (int) event.getY()))
                {
                    dragging = true;
                    dragOffset = along - (type == Type.Vertical ? thumbBounds.top : thumbBounds.left);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    return false;
                int length = type == Type.Vertical ? thumbBounds.height() : thumbBounds.width();
                int start = type == Type.Vertical ? topInset : 0;
                // This is the fraction of the free track at which the leading edge sits. Example:
                // extent 1000, length 100, along 500, dragOffset 50 gives 450 / 900 = 0.5. With
                // range 3000 and visible 1000, scroll is 1000.
                float fraction = (along - dragOffset - start) / Math.max(1, extent() - length);
                int visible = type == Type.Vertical ? viewHeight : viewWidth;
                // Dividing by scaleFactor converts the offset back to the container's units.
                int scroll = Math.round(Math.max(0f, Math.min(1f, fraction)) * Math.max(0, range - visible) / scaleFactor);
                // The offset on the other axis is kept as the container reports it.
                if (type == Type.Vertical)
                    container.setScrollPosition(container.computeHorizontalScrollOffset(), scroll);
                else
                    container.setScrollPosition(scroll, container.computeVerticalScrollOffset());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging)
                    return false;
                dragging = false;
                // Restarts the timeout, so the thumb stays shown for SHOW_TIME after release.
                shownUntil = SystemClock.uptimeMillis() + SHOW_TIME;
                return true;
            default:
                // Other actions are claimed only during a drag.
                return dragging;
        }
    }
}
