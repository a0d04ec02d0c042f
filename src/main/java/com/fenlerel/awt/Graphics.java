package com.fenlerel.awt;

import android.graphics.Canvas;
import android.graphics.Typeface;

/**
 * What a slide's shapes draw on: a canvas in points (72 to the inch) and the fonts they name.
 */
public abstract class Graphics
    {
    /** The canvas the shapes paint; its matrix maps points to the target's pixels. */
    public abstract Canvas getCanvas();

    /** The typeface for a font name, or the default one when the name is unknown or null. */
    public abstract Typeface getTypeface(String family, int style);

    /** The 1-based number of the slide being drawn, for slide number fields. */
    public abstract int getSlideNumber();
    }
