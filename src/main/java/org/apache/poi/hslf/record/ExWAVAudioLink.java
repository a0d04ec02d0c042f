/*
 * Picks out a linked sound's media atom and path string from its children, keeping the first of
 * each type; a missing child leaves its field null.
 */
package org.apache.poi.hslf.record;

/**
 * A linked sound: its media atom and path.
 */
public class ExWAVAudioLink extends RecordContainer {
    public ExMediaAtom _mediaAtom;
    public CString _pathAtom;

    protected ExWAVAudioLink(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            if (child instanceof ExMediaAtom && _mediaAtom == null) _mediaAtom = (ExMediaAtom) child;
            else if (child instanceof CString && _pathAtom == null) _pathAtom = (CString) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExWAVAudioLink.typeID;
    }
}
