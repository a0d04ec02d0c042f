package org.apache.poi.hslf.model;

/**
 * A slide: numbered from 1 in the presentation, with its notes and its layout type.
 */
public class Slide extends Sheet {
    public Notes _notes;
    public int _slideId;
    public int _slideNo;
    /** Layout of the binary format (0 title, 1 title and body...). */
    public int _pptLayoutType;

    public Slide(Notes notes, int slideId, int slideNo) {
        super(slideId);
        _notes = notes;
        _slideId = slideId;
        _slideNo = slideNo;
    }

    /** The shape with the given id on the slide (groups searched too), or null. */
    public final Shape a(int shapeId) {
        return b(shapeId, _shapes);
    }

    private static Shape b(int shapeId, java.util.List<Shape> shapes) {
        for (Shape s : shapes) {
            if (s._originalShapeID == shapeId) return s;
            if (s instanceof ShapeGroup) {
                Shape found = b(shapeId, ((ShapeGroup) s)._shapes);
                if (found != null) return found;
            }
        }
        return null;
    }
}
