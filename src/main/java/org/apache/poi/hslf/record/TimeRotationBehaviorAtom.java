package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * This atom specifies the behaviors for a Rotation animation behavior.
 */
public class TimeRotationBehaviorAtom extends AbstractBehaviorAtom {
    /**
     * Target angle in degrees; used when _fToPropertyUsed is true, 360 otherwise.
     */
    public float _toAngle;
    /**
     * Specifies whether _offsetAngle is used for the animation behavior.
     */
    public boolean _fByPropertyUsed;
    /**
     * Specifies whether _fromAngle is used for the animation behavior.
     */
    public boolean _fFromPropertyUsed;
    /**
     * Specifies whether _toAngle is used for the animation behavior.
     */
    public boolean _fToPropertyUsed;
    /**
     * Rotation offset in degrees; read when _fByPropertyUsed is true and _fToPropertyUsed is false.
     */
    public float _offsetAngle;
    /**
     * Start angle in degrees; used when _fFromPropertyUsed is true.
     */
    public float _fromAngle;
    /**
     * Direction of rotation for animation effect.
     */
    public int _rotationDirection;

    /**
     * Creates an empty atom.
     */
    public TimeRotationBehaviorAtom() {
        // The data is a flag word at 0, offset at 4, from at 8, to at 12 and direction at 16,
        // which makes 20 bytes.
        _header = a(0, 0, (int) RecordTypes.TimeRotationBehaviorAtom.typeID, 20);
        _data = new byte[20];
        // 360 is stored at 12 but the 'to' flag stays clear; a reload gets 360 from the default
        // branch anyway.
        _toAngle = 360;
        LittleEndian.a(_data, 12, _toAngle);
    }

    /**
     * Constructs the atom from the source data.
     *
     * @param source the source data as <code>byte[]</code> object.
     * @param start the start offset into the byte array.
     * @param len the length of the slice in the byte array.
     */
    protected TimeRotationBehaviorAtom(byte[] source, int start, int len) {
        super(source, start, len);

        _fByPropertyUsed = a(_data, 0, 0);
        _fFromPropertyUsed = a(_data, 0, 1);
        _fToPropertyUsed = a(_data, 0, 2);
        // The direction flag is only used here; no setter writes it.
        boolean _fRotationDirectionUsed = a(_data, 0, 3);

        // The offset is read only when 'to' is absent; otherwise _offsetAngle stays 0.
        if (_fByPropertyUsed && !_fToPropertyUsed) {
            _offsetAngle = LittleEndian.e(_data, 4);
        }

        if (_fFromPropertyUsed) {
            _fromAngle = LittleEndian.e(_data, 8);
        }

        if (_fToPropertyUsed) {
            _toAngle = LittleEndian.e(_data, 12);
        } else {
            // default value
            _toAngle = 360;
        }

        if (_fRotationDirectionUsed) {
            _rotationDirection = (int)LittleEndian.d(_data, 16, 4);
        }
    }

    /**
     * @return the record type.
     */
    @Override
    public final long getRecordType() {
        return RecordTypes.TimeRotationBehaviorAtom.typeID;
    }

    /**
     * The setters raise their flags but never clear them; an offset set while 'to' is flagged is
     * ignored on reload.
     */
    public final void setOffsetAngle(float angle) {
        _offsetAngle = angle;
        _fByPropertyUsed = true;
        LittleEndian.a(_data, 4, _offsetAngle);
        a(_data, 0, 0, _fByPropertyUsed);
    }

    public final void setFromAngle(float angle) {
        _fromAngle = angle;
        _fFromPropertyUsed = true;
        LittleEndian.a(_data, 8, _fromAngle);
        a(_data, 0, 1, _fFromPropertyUsed);
    }

    public final void setToAngle(float angle) {
        _toAngle = angle;
        _fToPropertyUsed = true;
        LittleEndian.a(_data, 12, _toAngle);
        a(_data, 0, 2, _fToPropertyUsed);
    }
}
