package org.apache.poi.hslf.record;


/**
 * A font of the document's list: its name (UTF-16LE, 32 characters) and charset, clipping, quality and pitch-and-family bytes.
 */
public class FontEntityAtom extends RecordAtom {
    public byte[] _recdata;

    public FontEntityAtom() {
        super(0, RecordTypes.FontEntityAtom.typeID, 68);
        read();
    }

    protected FontEntityAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        if (_data.length < 68) _data = java.util.Arrays.copyOf(_data, 68);
        _recdata = _data;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.FontEntityAtom.typeID;
    }

    public final String getFontName() {
        return org.apache.poi.util.StringUtil.getFromUnicodeLE(java.util.Arrays.copyOf(_recdata, 64));
    }
}
