package com.dalnevia.office.powerpoint.transfer;

import android.view.DragEvent;

import com.dalnevia.office.ui.ShapeFrameView;

/** What a drag carries. */
public final class DragUtils
{
    private DragUtils()
    {
    }

    /** Whether the drag moves shapes (from their frame) rather than text. */
    public static boolean isShapeDrag(DragEvent event)
    {
        Object state = event.getLocalState();
        return state instanceof ShapeFrameView || (state instanceof DragSelection && !((DragSelection) state).isText());
    }
}
