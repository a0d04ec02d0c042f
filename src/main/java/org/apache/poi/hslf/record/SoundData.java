/*
 * Holds a sound's bytes as an atom whose body is empty when built new; read does nothing, so the
 * bytes stay only in the inherited data.
 */
package org.apache.poi.hslf.record;


/**
 * The data of a sound.
 */
public class SoundData extends RecordAtom {
    public SoundData() {
        super(0, RecordTypes.SoundData.typeID, 0);
        read();
    }

    protected SoundData(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
    }

    @Override
    public long getRecordType() {
        return RecordTypes.SoundData.typeID;
    }
}
