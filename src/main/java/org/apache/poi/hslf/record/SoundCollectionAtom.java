/*
 * Keeps one int seed at offset 0 of a body padded to at least 4 bytes; read loads it at
 * construction and updateData stores the field back.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The seed of the sounds' ids.
 */
public class SoundCollectionAtom extends RecordAtom {
    public int _soundIdSeed;

    public SoundCollectionAtom() {
        super(0, RecordTypes.SoundCollectionAtom.typeID, 4);
        read();
    }

    protected SoundCollectionAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        // Zero-padding makes a shorter body read a seed of 0.
        if (_data.length < 4) _data = java.util.Arrays.copyOf(_data, 4);
        _soundIdSeed = LittleEndian.c(_data, 0);
    }

    @Override
    protected void updateData() {
        LittleEndian.c(_data, 0, _soundIdSeed);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.SoundCollectionAtom.typeID;
    }
}
