/*
 * Variant atom holding one typed value: a type byte followed by a boolean byte, a 4-byte
 * little-endian int or float, or a NUL-terminated UTF-16LE string. The public constructors encode
 * the given value into fresh data through write(). The parsing constructor decodes the same layout
 * and falls back to false, 0 or 0f when the data is short. The record instance is copied into
 * _recordInstance.
 */
package org.apache.poi.hslf.record;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.poi.util.LittleEndian;

/**
 * A value of an animation property: its type (0 boolean, 1 integer, 2 float, 3 string) and value;
 * the record instance names the property.
 */
public class TimeVariantAtom extends RecordAtom {
    public int _recordInstance;
    public int _type;
    public Object _value;

    /** A value of a type for the property of an instance. */
    public TimeVariantAtom(int instance, int type, Object value) {
        super(instance, RecordTypes.TimeVariantAtom.typeID, 0);
        _recordInstance = instance;
        _type = type;
        _value = value;
        write();
    }

    /** A value of a type (0 boolean, 1 integer, 2 float, 3 string). */
    public TimeVariantAtom(int type, Object value) {
        this(0, type, value);
    }

    protected TimeVariantAtom(byte[] source, int start, int len) {
        super(source, start, len);
        _recordInstance = getInstance();
        // Empty data reads as type 0 and so as boolean false.
        _type = _data.length > 0 ? _data[0] : 0;
        switch (_type) {
            case 0: _value = _data.length > 1 && _data[1] != 0; break;
            // The int or float sits at offset 1 and needs five bytes in all; shorter data yields
            // 0, as an Integer for type 1 or a Float for type 2.
            case 1: _value = _data.length >= 5 ? LittleEndian.c(_data, 1) : 0; break;
            case 2: _value = _data.length >= 5 ? LittleEndian.e(_data, 1) : 0f; break;
            // Any type other than 0, 1 or 2 decodes as a string. The length after the type byte is
            // rounded down to even so only whole UTF-16 units decode: 8 data bytes leave 7, which
            // are read as 6. The text stops at the first NUL.
            default:
                String s = new String(_data, 1, Math.max(0, _data.length - 1) & ~1, StandardCharsets.UTF_16LE);
                int end = s.indexOf('\0');
                _value = end < 0 ? s : s.substring(0, end);
        }
    }

    /**
     * Builds fresh data sized for the type, then sets byte 0 to the type last so that every branch
     * shares it. Types 1 and 2 cast the value to Number, so any other value type throws
     * ClassCastException. For type 0, only Boolean.TRUE stores 1; any other value, null included,
     * stores 0.
     */
    private void write() {
        switch (_type) {
            case 0:
                _data = new byte[] {0, (byte) (Boolean.TRUE.equals(_value) ? 1 : 0)};
                break;
            case 1:
                _data = new byte[5];
                LittleEndian.c(_data, 1, ((Number) _value).intValue());
                break;
            case 2:
                _data = new byte[5];
                LittleEndian.a(_data, 1, ((Number) _value).floatValue());
                break;
            default:
                // Strings get a trailing NUL: "ab" becomes 6 bytes plus the type byte, 7 in all,
                // which parses back to "ab". Non-string values go through String.valueOf.
                byte[] s = (String.valueOf(_value) + "\0").getBytes(StandardCharsets.UTF_16LE);
                _data = new byte[1 + s.length];
                System.arraycopy(s, 0, _data, 1, s.length);
        }
        _data[0] = (byte) _type;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeVariantAtom.typeID;
    }

    @Override
    public String toString() {
        return _recordInstance + "=" + _value + " " + Arrays.toString(new int[] {_type});
    }
}
