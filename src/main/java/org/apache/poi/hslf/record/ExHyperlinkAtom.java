/*
 * Keeps a hyperlink id in a 4-byte payload with no parsed fields, so ExHyperlink.getLinkId takes
 * the id straight from the payload bytes.
 */
package org.apache.poi.hslf.record;


/**
 * The id of a hyperlink.
 */
public class ExHyperlinkAtom extends RecordAtom {
    public ExHyperlinkAtom() {
        super(0, RecordTypes.ExHyperlinkAtom.typeID, 4);
        read();
    }

    protected ExHyperlinkAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExHyperlinkAtom.typeID;
    }
}
