package org.apache.poi.hslf.exceptions;

/**
 * A binary presentation can't be read or written as it is.
 */
public class HSLFException extends RuntimeException {
    public HSLFException(String message) {
        super(message);
    }

    public HSLFException(String message, Throwable cause) {
        super(message, cause);
    }
}
