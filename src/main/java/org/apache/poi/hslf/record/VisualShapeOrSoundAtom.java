package org.apache.poi.hslf.record;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.util.LittleEndian;

/**
 * An animation's target shape or sound: element type, reference type, the shape's id, and the
 * first and last characters of a text range; _shape is the model shape of the id.
 */
public class VisualShapeOrSoundAtom extends VisualElementAtom {
    public Shape _shape;
    public int _shapeOrSoundIdRef;

    public VisualShapeOrSoundAtom(Shape shape) {
        super(RecordTypes.VisualShapeOrSoundAtom.typeID, 20);
        _shape = shape;
        LittleEndian.c(_data, 4, 1);
        LittleEndian.c(_data, 12, -1);
        LittleEndian.c(_data, 16, -1);
    }

    protected VisualShapeOrSoundAtom(byte[] source, int start, int len) {
        super(source, start, len);
        if (_data.length < 20) _data = java.util.Arrays.copyOf(_data, 20);
        _shapeOrSoundIdRef = LittleEndian.c(_data, 8);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.VisualShapeOrSoundAtom.typeID;
    }

    /** Sets the shape id. */
    public final void d(int id) {
        _shapeOrSoundIdRef = id;
        LittleEndian.c(_data, 8, id);
    }

    /** Sets the first character of the text range. */
    public final void e(int from) {
        LittleEndian.c(_data, 12, from);
    }

    /** Sets the end of the text range. */
    public final void f(int to) {
        LittleEndian.c(_data, 16, to);
    }

    /** Makes the target a text range of the shape. */
    public final void k() {
        LittleEndian.c(_data, 0, 2);
    }
}
