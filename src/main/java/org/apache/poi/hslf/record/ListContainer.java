package org.apache.poi.hslf.record;

/**
 * A list of the document's lists (extended styles, outline, ...).
 */
public class ListContainer extends RecordContainer {
    public ListContainer() {
        _header = a(0, RecordTypes.List.typeID);
        _children = new Record[0];
    }

    protected ListContainer(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            if (child == null) continue;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.List.typeID;
    }
}
