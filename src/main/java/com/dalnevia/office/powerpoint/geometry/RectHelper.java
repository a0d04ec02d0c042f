package com.dalnevia.office.powerpoint.geometry;

import android.graphics.RectF;

/**
 * Rectangle helpers of the presentation model.
 */
public final class RectHelper {
    private RectHelper() {
    }

    public static RectF copy(RectF r) {
        return new RectF(r);
    }
}
