package org.apache.poi.ddf;

/**
 * The text of a shape: records of the host format (text header, characters, styles), as bytes.
 */
public class EscherTextboxRecord extends EscherRecord {
    public EscherTextboxRecord() {
        options = 0xF;
        recordId = (short) 0xF00D;
    }

    /** The body: the host format's records. */
    public final byte[] e() {
        return _body;
    }

    public final void setBody(byte[] body) {
        _body = body;
    }
}
