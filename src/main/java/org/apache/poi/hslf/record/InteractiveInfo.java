/*
 * Keeps the container's info atom reachable through infoAtom. A new container starts with an empty
 * child array and gets a fresh 16-byte atom, and a read one binds an atom found among its
 * children.
 */
package org.apache.poi.hslf.record;

/**
 * What a click on a shape or text does.
 */
public class InteractiveInfo extends RecordContainer {
    public InteractiveInfoAtom infoAtom;

    public InteractiveInfo() {
        _header = a(0, RecordTypes.InteractiveInfo.typeID);
        _children = new Record[0];
        infoAtom = new InteractiveInfoAtom();
        b(infoAtom);
    }

    protected InteractiveInfo(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            // The null test keeps the first matching atom, so any later one of the same class is
            // skipped.
            if (child instanceof InteractiveInfoAtom && infoAtom == null) infoAtom = (InteractiveInfoAtom) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.InteractiveInfo.typeID;
    }
}
