/*
 * Text-range hyperlink atom. A new one is given 8 bytes of data and a parsed one keeps the bytes
 * it was read from; both constructors then call read().
 */
package org.apache.poi.hslf.record;


/**
 * The text range a hyperlink covers: start and end character.
 */
public class TxInteractiveInfoAtom extends RecordAtom {
    public TxInteractiveInfoAtom() {
        super(0, RecordTypes.TxInteractiveInfoAtom.typeID, 8);
        read();
    }

    protected TxInteractiveInfoAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TxInteractiveInfoAtom.typeID;
    }
}
