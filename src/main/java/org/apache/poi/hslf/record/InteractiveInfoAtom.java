package org.apache.poi.hslf.record;


/**
 * What a click does: sound, exhyperlink id, action (byte 8), jump (byte 10), flags (byte 11), hyperlink type (byte 12).
 */
public class InteractiveInfoAtom extends RecordAtom {
    public InteractiveInfoAtom() {
        super(0, RecordTypes.InteractiveInfoAtom.typeID, 16);
        read();
    }

    protected InteractiveInfoAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
    }

    @Override
    public long getRecordType() {
        return RecordTypes.InteractiveInfoAtom.typeID;
    }
}
