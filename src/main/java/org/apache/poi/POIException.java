package org.apache.poi;

/**
 * A document of the binary office formats can't be read.
 */
public class POIException extends Exception {

    public POIException(String message) {
        super(message);
    }
}
