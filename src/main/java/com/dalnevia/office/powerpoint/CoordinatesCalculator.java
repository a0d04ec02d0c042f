package com.dalnevia.office.powerpoint;

/**
 * Maps between a slide's points and a view's pixels.
 */
public interface CoordinatesCalculator
{
    /** Hears that the mapping changed (zoom, scroll, size). */
    interface Listener
    {
        void onCoordinatesChanged();
    }

    float toScreenX(float slideX);

    float toScreenY(float slideY);

    float toSlideX(float screenX);

    float toSlideY(float screenY);

    void setListener(Listener listener);

    /** Pixels to the point. */
    default float getZoom()
    {
        return getScale();
    }

    /** Pixels to the point (the slide show's name for the zoom). */
    default float getScale()
    {
        return getZoom();
    }
}
