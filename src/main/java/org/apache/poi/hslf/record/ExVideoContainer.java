/*
 * Picks out a video's media atom and path string from its children. The null checks keep the first
 * of each, so a later media atom or string is ignored, and a missing child leaves its field null.
 */
package org.apache.poi.hslf.record;

/**
 * A video: its media atom and path.
 */
public class ExVideoContainer extends RecordContainer {
    public ExMediaAtom mediaAtom;
    public CString pathAtom;

    protected ExVideoContainer(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            if (child instanceof ExMediaAtom && mediaAtom == null) mediaAtom = (ExMediaAtom) child;
            else if (child instanceof CString && pathAtom == null) pathAtom = (CString) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExVideoContainer.typeID;
    }
}
