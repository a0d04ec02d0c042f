package org.apache.poi.hslf.exceptions;

/**
 * A binary presentation's records are broken.
 */
public class CorruptPowerPointFileException extends HSLFException {
    public CorruptPowerPointFileException(String message) {
        super(message);
    }
}
