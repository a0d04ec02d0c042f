package org.apache.poi.hslf.record;

/**
 * The program tags of a sheet or document: binary tags of a program (PPT9, PPT10...).
 */
public class ShapeProgBinaryTagContainer extends RecordContainer {
    public ShapeProgBinaryTagContainer() {
        _header = a(0, RecordTypes.ProgTags.typeID);
        _children = new Record[0];
    }

    protected ShapeProgBinaryTagContainer(byte[] source, int start, int len) {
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
        return RecordTypes.ProgTags.typeID;
    }
}
