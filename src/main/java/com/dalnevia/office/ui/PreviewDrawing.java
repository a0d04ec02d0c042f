package com.dalnevia.office.ui;

import android.graphics.Canvas;

/**
 * Draws the preview of a value (MSPreviewView), in a size of its own.
 */
public interface PreviewDrawing
{
    interface PreviewDrawer
    {
        void draw(Canvas canvas, Object data);

        int getPreviewWidth();

        int getPreviewHeight();
    }
}
