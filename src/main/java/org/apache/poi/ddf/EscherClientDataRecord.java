package org.apache.poi.ddf;

/**
 * The client data of a shape: records of the host format, kept as bytes.
 */
public class EscherClientDataRecord extends EscherRecord {
    public EscherClientDataRecord() {
        recordId = (short) 0xF011;
    }

    public final void setBody(byte[] body) {
        _body = body;
    }
}
