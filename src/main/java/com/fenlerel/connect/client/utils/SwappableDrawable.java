package com.fenlerel.connect.client.utils;

import android.graphics.drawable.Drawable;

/**
 * A drawable whose content can be replaced later (a badge, an icon still loading); views holding
 * it show the new content.
 */
public class SwappableDrawable extends DelegateDrawable {

    public SwappableDrawable(Drawable drawable) {
        super(drawable);
    }
}
