package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * This atom specifies the properties of a node within the animation timeline.
 */
public class TimeNodeAtom extends RecordAtom {
    /**
     * The Type enumeration specifies how to animate a group of nodes.
     */
    public enum Type {
        /** Specifies parallel animation of a group of nodes. */
        PARALEL(0x00000000),
        /** Specifies sequential animation of a group of nodes, one after the other. */
        SEQUENTIAL(0x00000001),
        /** Specifies a behavior animation. */
        BEHAVIOR(0x00000003),
        /** Specifies a media animation. */
        MEDIA(0x00000004);
        private int _value;

        private Type(int value) {
            _value = value;
        }

        public final int getValue() {
            return _value;
        }

        /**
         * Values not listed, such as 2, return null, so _nodeType can be null after parsing.
         */
        public static Type parseValue(int value) {
            for (Type type : values()) {
                if (type._value == value) {
                    return type;
                }
            }
            return null;
        }
    }
    private byte[] _header;
    /**
     * Specifies whether _restart is stored in the record.
     */
    public boolean _fRestartProperty;
    /**
     * Restart mode; read only when _fRestartProperty is set.
     */
    public int _restart;
    /**
     * Specifies whether _nodeType is stored in the record; if not, the node type is PARALEL.
     */
    boolean _fGroupingTypeProperty;
    /**
     * A Type enumeration that specifies the type of the node this record refers to.
     */
    public Type _nodeType;
    /**
     * Specifies whether _fill is stored in the record.
     */
    public boolean _fFillProperty;
    /**
     * Fill mode; read only when _fFillProperty is set.
     */
    public int _fill;
    /**
     * Specifies whether _durationMillis is stored in the record.
     */
    public boolean _fDurationProperty;
    /**
     * The duration of the animation, in milliseconds.
     */
    public int _durationMillis;
    /**
     * Record data following the header.
     */
    public byte[] _data;

    public TimeNodeAtom() {
        _header = a(0, 0, (int) RecordTypes.TimeNodeAtom.typeID, 32);
        _data = new byte[32];
    }

    /**
     * The first 8 bytes are the header and the rest is data; a len below 8 gives a negative array
     * size.
     */
    protected TimeNodeAtom(byte[] source, int start, int len) {
        _header = new byte[8];
        System.arraycopy(source, start, _header, 0, 8);

        int data_len = len - 8;
        _data = new byte[data_len];

        System.arraycopy(source, start + 8, _data, 0, data_len);

        // Flags sit in the word at offset 28; values are read from restart 4, node type 8, fill 12
        // and duration 24.
        _fRestartProperty = a(_data, 28, 1);
        if (_fRestartProperty) {
            this._restart = (int)LittleEndian.d(_data, 4, 4);
        }

        _fGroupingTypeProperty = a(_data, 28, 3);
        // With the grouping flag clear, 0 is parsed, which is PARALEL.
        _nodeType = Type.parseValue(_fGroupingTypeProperty ? (int)LittleEndian.d(_data, 8, 4) : 0);

        _fFillProperty = a(_data, 28, 0);
        if (_fFillProperty) {
            _fill = (int)LittleEndian.d(_data, 12, 4);
        }

        _fDurationProperty = a(_data, 28, 4);
        if (_fDurationProperty) {
            this._durationMillis = (int)LittleEndian.d(_data, 24, 4);
        }
    }

    /**
     * @return the record type.
     */
    @Override
    public final long getRecordType() {
        return RecordTypes.TimeNodeAtom.typeID;
    }

    /**
     * The type must not be null. Choosing PARALEL leaves an earlier flag set but still writes 0,
     * which reads back as PARALEL.
     */
    public final void setNodeType(Type type) {
        _nodeType = type;
        if (!Type.PARALEL.equals(type)) {
            // default value = 0 means paralel type => change only for different values
            _fGroupingTypeProperty = true;
            a(_data, 28, 3, _fGroupingTypeProperty);
        }
        LittleEndian.c(_data, 8, _nodeType.getValue());
    }

    /**
     * Write the contents of the record back, so it can be written to disk
     */
    @Override
    public final void writeOut(OutputStream out) throws IOException {
        // Only _data is written, so public fields changed directly, such as _restart, are not
        // saved; only setNodeType updates the bytes.
        out.write(_header);
        out.write(_data);
    }

    @Override
    public final int a() {
        return _header.length + _data.length;
    }
}
