package com.dalnevia.office.powerpoint;

/** Moving a shape in the drawing order of its slide. */
public final class ShapeMover
{
    private ShapeMover()
    {
    }

    /** Where the shape goes: in front of all, one up, one down, behind all. */
    public enum MoveType
    {
        TOP, UP, DOWN, BOTTOM
    }
}
