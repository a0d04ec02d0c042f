package org.apache.poi.hssf.record;

import com.dalnevia.office.excel.drawing.Shape;

import java.util.ArrayList;

/**
 * A sheet's drawing record taken apart into its shapes. The drawing data it was read from, if any, is
 * written back for its shapes.
 */
public final class MSODrawingRecord extends DrawingRecord {
    public ArrayList<Shape> _shapes;

    public MSODrawingRecord(ArrayList<Shape> shapes) {
        super(new byte[0]);
        this._shapes = shapes;
    }

    public MSODrawingRecord(ArrayList<Shape> shapes, byte[] data) {
        super(data);
        this._shapes = shapes;
    }

    /** Whether the shape is one of this record's. */
    public boolean a(Shape shape) {
        return _shapes != null && _shapes.contains(shape);
    }
}
