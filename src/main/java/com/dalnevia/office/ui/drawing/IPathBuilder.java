package com.dalnevia.office.ui.drawing;

/**
 * Makes the elements of a drawing path: move, line, cubic curve (two control points and the end)
 * and the end of the path.
 */
public interface IPathBuilder
{
    IPathElement moveTo(int x, int y);

    IPathElement lineTo(int x, int y);

    IPathElement curveTo(int x1, int y1, int x2, int y2, int x3, int y3);

    IPathElement end();
}
