package org.apache.poi.hssf.record;

/**
 * A record's data doesn't have the form its id asks for.
 */
public class RecordFormatException extends RuntimeException {

    public RecordFormatException(String message) {
        super(message);
    }
}
