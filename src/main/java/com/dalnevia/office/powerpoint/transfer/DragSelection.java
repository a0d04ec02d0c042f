package com.dalnevia.office.powerpoint.transfer;

import android.view.View;

/** What a drag out of the editor carries: the shapes' delete zone, or the range of the text dragged. */
public final class DragSelection
{
    /** Where dropping the dragged shapes deletes them, or null. */
    public final View deleteZone;
    public int start = -1;
    public int end = -1;

    public DragSelection(View deleteZone)
    {
        this.deleteZone = deleteZone;
    }

    public DragSelection(int start, int end)
    {
        this.deleteZone = null;
        this.start = start;
        this.end = end;
    }

    /** Whether the drag carries text rather than shapes. */
    public boolean isText()
    {
        return start >= 0;
    }
}
