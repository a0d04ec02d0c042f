/*
 * Holds one binary tag as a container whose children are scanned once after reading: the first
 * CString becomes the name and the first BinaryTagDataBlob the data. A tag built new starts with
 * no children.
 */
package org.apache.poi.hslf.record;

/**
 * A binary tag: the program name and its data.
 */
public class ShapeProgBinaryTagSubContainer extends RecordContainer {
    public CString _name;
    public BinaryTagDataBlob _blob;

    public ShapeProgBinaryTagSubContainer() {
        _header = a(0, RecordTypes.ProgBinaryTag.typeID);
        _children = new Record[0];
    }

    protected ShapeProgBinaryTagSubContainer(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            // Only the first child of each kind is kept in a field; later ones stay plain
            // children.
            if (child instanceof CString && _name == null) _name = (CString) child;
            else if (child instanceof BinaryTagDataBlob && _blob == null) _blob = (BinaryTagDataBlob) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ProgBinaryTag.typeID;
    }

    /** Sets the data. */
    public final void a(BinaryTagDataBlob blob) {
        _blob = blob;
        // The blob is also appended as a child so that it is written out; an earlier blob stays
        // among the children.
        b(blob);
    }
}
