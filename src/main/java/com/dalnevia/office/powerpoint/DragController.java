package com.dalnevia.office.powerpoint;

import android.view.View;

/** Drags of shapes and text out of the slide's editors. */
public final class DragController
{
    private DragController()
    {
    }

    /** Where a drag is shown and what hears its end. */
    public interface Host
    {
        /** The view the drag starts from. */
        View getDragSourceView();

        /** The drag ended; dropped on the delete zone or not. */
        void onDragFinished(boolean deleted);
    }
}
