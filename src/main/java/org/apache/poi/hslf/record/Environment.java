/*
 * Keeps the first font collection and the first master text style found among its children. The
 * no-argument form starts with no children, so both fields stay null.
 */
package org.apache.poi.hslf.record;

/**
 * The environment of a document: fonts and master text styles.
 */
public class Environment extends RecordContainer {
    public FontCollection fontCollection;
    public TxMasterStyleAtom txmaster;

    public Environment() {
        _header = a(0, RecordTypes.Environment.typeID);
        _children = new Record[0];
    }

    protected Environment(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            // The null checks make the first match win when a type repeats.
            if (child instanceof FontCollection && fontCollection == null) fontCollection = (FontCollection) child;
            else if (child instanceof TxMasterStyleAtom && txmaster == null) txmaster = (TxMasterStyleAtom) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.Environment.typeID;
    }
}
