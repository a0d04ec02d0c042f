package org.apache.poi.hslf.record;

import com.fenlerel.util.Pair;

import org.apache.poi.util.LittleEndian;

/**
 * This atom specifies the behaviors for a Motion animation behavior.
 */
public class TimeMotionBehaviorAtom extends AbstractBehaviorAtom
{
    /**
     * Specifies whether _offset is used.
     */
    public boolean _fByPropertyUsed;
    /**
     * Specifies whether _from is used.
     */
    public boolean _fFromPropertyUsed;
    /**
     * Specifies whether _to is used.
     */
    public boolean _fToPropertyUsed;
    /**
     * Specifies whether _behaviorOrigin is used.
     */
    public boolean _fOriginPropertyUsed;
    public boolean _fPathPropertyUsed;
    private boolean _fEditRotationPropertyUsed;
    private boolean _fPointsTypesPropertyUsed;
    public Pair<Float, Float> _offset;
    public Pair<Float, Float> _from;
    public Pair<Float, Float> _to;
    /**
     * Origin of the motion; 2 when not stored in the record.
     */
    public int _behaviorOrigin;

    /**
     * Creates an empty atom.
     */
    public TimeMotionBehaviorAtom() {
        // The data is a flag word at 0, pairs at 4, 12 and 20, and the origin at 28; 28 + 4 gives
        // the 32-byte buffer.
        _header = a(0, 0, (int) RecordTypes.TimeMotionBehaviorAtom.typeID, 32);
        _data = new byte[32];
    }

    /**
     * Constructs the atom from the source data.
     *
     * @param source the source data as <code>byte[]</code> object.
     * @param start the start offset into the byte array.
     * @param len the length of the slice in the byte array.
     */
    protected TimeMotionBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);

        // These flag positions (0-4, 6 and 7) must match the ones the setters write; position 5 is
        // not read here.
        _fByPropertyUsed = a(_data, 0, 0);
        _fFromPropertyUsed = a(_data, 0, 1);
        _fToPropertyUsed = a(_data, 0, 2);
        _fOriginPropertyUsed = a(_data, 0, 3);
        _fPathPropertyUsed = a(_data, 0, 4);
        _fEditRotationPropertyUsed = a(_data, 0, 6);
        _fPointsTypesPropertyUsed = a(_data, 0, 7);

        // When both the by and to flags are set, 'to' wins and _offset stays null.
        if (_fByPropertyUsed && !_fToPropertyUsed) {
            _offset = readFloatPair(4);
        }

        if (_fFromPropertyUsed) {
            _from = readFloatPair(12);
        }

        if (_fToPropertyUsed) {
            _to = readFloatPair(20);
        }

        // Without the origin flag, bytes 28-31 are ignored and the origin falls back to 2.
        if (_fOriginPropertyUsed) {
            _behaviorOrigin = (int)LittleEndian.d(_data, 28, 4);
        } else {
            // default value
            _behaviorOrigin = 2;
        }
    }

    /**
     * Each pair spans 8 bytes, x at pos and y at pos + 4; pos 12 covers bytes 12-19.
     */
    private Pair<Float, Float> readFloatPair(int pos) {
        float x = LittleEndian.e(_data, pos);
        float y = LittleEndian.e(_data, pos + 4);
        return new Pair<Float, Float>(x, y);
    }

    private void writeFloatPair(int pos, Pair<Float, Float> pair) {
        LittleEndian.a(_data, pos, pair.first);
        LittleEndian.a(_data, pos + 4, pair.second);
    }

    /**
     * @return the record type.
     */
    @Override
    public final long getRecordType() {
        return RecordTypes.TimeMotionBehaviorAtom.typeID;
    }

    /**
     * The setters store the value and raise its flag but never clear one; an offset set while 'to'
     * is flagged is not read back on reload.
     */
    public final void setOffset(Pair<Float, Float> value) {
        _offset = value;
        _fByPropertyUsed = true;
        writeFloatPair(4, _offset);
        a(_data, 0, 0, _fByPropertyUsed);
    }

    public final void setFrom(Pair<Float, Float> value) {
        _from = value;
        _fFromPropertyUsed = true;
        writeFloatPair(12, _from);
        a(_data, 0, 1, _fFromPropertyUsed);
    }

    public final void setTo(Pair<Float, Float> value) {
        _to = value;
        _fToPropertyUsed = true;
        writeFloatPair(20, _to);
        a(_data, 0, 2, _fToPropertyUsed);
    }

    public final void setBehaviorOrigin(int value) {
        _behaviorOrigin = value;
        _fOriginPropertyUsed = true;
        LittleEndian.c(_data, 28, _behaviorOrigin);
        a(_data, 0, 3, _fOriginPropertyUsed);
    }

    /**
     * Only the flag is set here; the path itself is held by the container's _path.
     */
    public final void markPathUsed() {
        _fPathPropertyUsed = true;
        a(_data, 0, 4, _fPathPropertyUsed);
    }
}
