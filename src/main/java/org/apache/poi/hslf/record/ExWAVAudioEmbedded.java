/*
 * Picks out an embedded sound's media atom and sound atom from its children, keeping the first of
 * each type. A container lacking either child leaves that field null, so callers must check before
 * use.
 */
package org.apache.poi.hslf.record;

/**
 * An embedded sound: its media atom and sound atom.
 */
public class ExWAVAudioEmbedded extends RecordContainer {
    public ExMediaAtom _mediaAtom;
    public ExWAVAudioEmbeddedAtom _waveAtom;

    protected ExWAVAudioEmbedded(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            if (child instanceof ExMediaAtom && _mediaAtom == null) _mediaAtom = (ExMediaAtom) child;
            else if (child instanceof ExWAVAudioEmbeddedAtom && _waveAtom == null) _waveAtom = (ExWAVAudioEmbeddedAtom) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExWAVAudioEmbedded.typeID;
    }
}
