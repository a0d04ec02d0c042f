package org.apache.poi.hslf.record;

/**
 * The extended paragraph styles of the document's texts: header atoms (sheet and text type), each
 * followed by its styles.
 */
public class ExtendedPresRuleContainer extends RecordContainer {
    protected ExtendedPresRuleContainer(byte[] source, int start, int len) {
        super(source, start, len);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExtendedPresRuleContainer.typeID;
    }
}
