package com.dalnevia.office.powerpoint.timingtree;

/** A click (or a step key) in the slide show; the shape clicked, or -1 for none. */
public final class ClickEvent
{
    public final int shapeId;

    public ClickEvent(int shapeId)
    {
        this.shapeId = shapeId;
    }
}
