/*
 * Wraps a shape outline's path geometry as one property value, so an element's properties can
 * store it by number.
 */
package com.dalnevia.office.word.documentModel.properties;

import com.dalnevia.office.OOXML.drawing.PathGeometry;

/** A shape's outline as a path. */
public final class PathProperty extends Property
{
    private static final long serialVersionUID = 1L;
    public final PathGeometry _descriptor;

    public PathProperty(PathGeometry descriptor)
    {
        _descriptor = descriptor;
    }
}
