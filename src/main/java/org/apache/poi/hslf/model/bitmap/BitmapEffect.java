package org.apache.poi.hslf.model.bitmap;

/**
 * An effect applied to a picture before it is drawn (DrawingML blip effects).
 */
public abstract class BitmapEffect {
    /** The colour of one pixel after the effect (ARGB). */
    public abstract int a(int argb, org.apache.poi.hslf.model.ColorResolver sheet);
}
