package org.apache.poi.hslf.record;

/**
 * The data of a binary tag: records of the program that wrote it.
 */
public class BinaryTagDataBlob extends RecordContainer {
    public BinaryTagDataBlob() {
        _header = a(0, RecordTypes.BinaryTagData.typeID);
        _children = new Record[0];
    }

    protected BinaryTagDataBlob(byte[] source, int start, int len) {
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
        return RecordTypes.BinaryTagData.typeID;
    }
}
