package com.dalnevia.office.powerpoint.transfer;

import android.view.DragEvent;
import android.view.View;

/** Hears the drags over the slide and its editors. */
public interface DragListener
{
    boolean onDragStarted();

    /** A drop (on the slide, or at a slide of the slides pane by index; -1 none). */
    boolean onDrop(DragEvent event, int index);

    boolean onDragEntered(DragEvent event, View view);

    boolean onDragExited(DragEvent event, View view);
}
